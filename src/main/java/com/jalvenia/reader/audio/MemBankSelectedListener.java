package com.jalvenia.reader.audio;

import android.view.View;
import android.widget.AdapterView;

/** The on item selected listener for Memory Bank spinner */
class MemBankSelectedListener implements
		AdapterView.OnItemSelectedListener
{
	/** The main activity reference. */
	private final MainActivity activity;

	/**
	 * Instantiates a new item selected listener giving it the activity reference
	 *
	 * @param activity the activity
	 */
	MemBankSelectedListener(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * (@inheritdoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Fills the default start address and hex word length for the chosen bank. Positions 0 and
		// 2 give 0000/04, 1 gives 0002/06 and 3 gives 0000/01. A write then needs length * 4 data
		// characters, for example 24 for "06".
		switch(position)
		{
		case 0:
			activity.addressField.setText("0000");
			activity.lengthField.setText("04");
			break;
			
		case 1:
			activity.addressField.setText("0002");
			activity.lengthField.setText("06");
			break;
		case 2:
			activity.addressField.setText("0000");
			activity.lengthField.setText("04");
			break;
		case 3:
			activity.addressField.setText("0000");
			activity.lengthField.setText("01");
			break;
		}
	}

	/**
	 * (@inheritdoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
