package com.jalvenia.reader.audio;

import android.view.MotionEvent;
import android.view.View;

/** The on touch listener for the data field */
class DataTouchListener implements
		View.OnTouchListener
{
	/** The main activity reference. */
	private final MainActivity activity;

	/**
	 * Instantiates a new touch listener giving it the activity reference
	 *
	 * @param activity the activity
	 */
	DataTouchListener(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * (@inheritdoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
	    // On API 16 and above, the system keyboard is suppressed for the data field on every
	    // touch, before the custom keyboard is shown.
	    if(activity.sdkVersion >= 16)
	    	activity.suppressSoftKeyboard(activity.dataField);
    	
    	new KeyboardHelper(activity.activity, activity.context, activity.dataField).show();
		// Returning false lets the field handle the touch as well, so it takes focus and the
		// cursor lands where touched.
		return false;
	}
}
