package com.jalvenia.reader.audio;

import android.view.MotionEvent;
import android.view.View;

/** The on touch listener for the address field */
class AddressTouchListener implements
		View.OnTouchListener
{
	/** The main activity reference. */
	private final MainActivity activity;

	/**
	 * Instantiates a new touch listener giving it the activity reference
	 *
	 * @param activity the activity
	 */
	AddressTouchListener(MainActivity activity)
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
	    // On API 16 and above, the system keyboard is suppressed for the address field on every
	    // touch, before the custom keyboard is shown.
	    if(activity.sdkVersion >= 16)
	    	activity.suppressSoftKeyboard(activity.addressField);
    	
    	new KeyboardHelper(activity.activity, activity.context, activity.addressField).show();
		// Returning false lets the EditText handle the touch too, so it still takes focus and
		// places the cursor.
		return false;
	}
}
