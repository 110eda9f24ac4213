package com.jalvenia.reader.audio;

import android.content.DialogInterface;

/** The on click listener for the About dialog */
class AboutDialogListener implements
		DialogInterface.OnClickListener
{
	/** The main activity reference. */
	private final MainActivity activity;

	/**
	 * Instantiates a new dialog listener giving it the activity reference
	 *
	 * @param activity the activity
	 */
	AboutDialogListener(MainActivity activity)
	{
		// The OK button needs no action here. AlertDialog closes itself when its positive button
		// is pressed.
		this.activity = activity;
	}

	/**
	 * (@inheritdoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
