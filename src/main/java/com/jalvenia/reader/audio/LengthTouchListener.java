package com.jalvenia.reader.audio;

import android.view.MotionEvent;
import android.view.View;

/** The on touch listener for the length field */
class LengthTouchListener implements
		View.OnTouchListener
{
	/** The main activity reference. */
	private final MainActivity activity;

	/**
	 * Instantiates a new touch listener giving it the activity reference
	 *
	 * @param activity the activity
	 */
	LengthTouchListener(MainActivity activity)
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
	    // On API 16 and above, the system keyboard is suppressed for the length field on every
	    // touch, before the custom keyboard is shown.
	    if(activity.sdkVersion >= 16)
	    	activity.suppressSoftKeyboard(activity.lengthField);
    	
    	new KeyboardHelper(activity.activity, activity.context, activity.lengthField).show();
		// Returning false passes the touch on, so the field still gains focus, which
		// KeyboardHelper needs in order to insert keys.
		return false;
	}
}
