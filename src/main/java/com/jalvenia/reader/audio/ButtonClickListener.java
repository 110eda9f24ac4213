package com.jalvenia.reader.audio;

import android.view.View;

/** The on click listener for the UI buttons */
class ButtonClickListener implements View.OnClickListener
{
	/** The main activity reference. */
	private final MainActivity activity;

	/**
	 * Instantiates a new button click listener giving it the activity reference
	 *
	 * @param activity the activity
	 */
	ButtonClickListener(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * (@inheritdoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.getEPC:
			// The same button starts and stops the loop. Stopping only clears running, and the
			// already queued CommandRunnable then does nothing.
			if(!activity.running)
			{
				activity.running = true;
				activity.getEpcButton.setText("Stop");
				activity.readTagButton.setEnabled(false);
				activity.writeTagButton.setEnabled(false);
				activity.appendMessage(">>> Get EPC");
				// The first command is posted with a 10 ms delay instead of running inside the
				// click.
				activity.handler.postDelayed(activity.newCommandRunnable(R.id.getEPC), 10L);
			}
			else
			{
				activity.running = false;
				activity.getEpcButton.setText("Get EPC");
				activity.readTagButton.setEnabled(true);
				activity.writeTagButton.setEnabled(true);
			}
			break;
		case R.id.readTag:
			if(!activity.running)
			{
				activity.running = true;
				activity.readTagButton.setText("Stop");
				activity.getEpcButton.setEnabled(false);
				activity.writeTagButton.setEnabled(false);
				// Positions 0 to 3 map to Reserved, EPC, TID and USER. Any other position leaves
				// memBankName unchanged.
				switch(activity.memBankSpinner.getSelectedItemPosition())
				{
				case 0: activity.memBankName = "Reserved"; break;
				case 1: activity.memBankName = "EPC"; break;
				case 2: activity.memBankName = "TID"; break;
				case 3: activity.memBankName = "USER"; break;
				}
				activity.appendMessage(">>> Read Tag: " + activity.memBankName);
				activity.handler.postDelayed(activity.newCommandRunnable(R.id.readTag), 10L);
			}
			else
			{
				activity.running = false;
				activity.readTagButton.setText("Read Tag");
				activity.getEpcButton.setEnabled(true);
				activity.writeTagButton.setEnabled(true);
			}
			break;
		case R.id.writeTag:
			// writing stays true until ReaderMessageHandler handles the next message, so repeated
			// taps before then are ignored.
			if(!activity.writing)
			{
				activity.writing = true;
				String writeCommand;
				switch(activity.memBankSpinner.getSelectedItemPosition())
				{
				case 0: activity.memBankName = "Reserved"; break;
				case 1: activity.memBankName = "EPC"; break;
				case 2: activity.memBankName = "TID"; break;
				case 3: activity.memBankName = "USER"; break;
				}
				//Check if dataField actually has values to write.
				if("".equals(activity.dataField.getText().toString().trim()))
					activity.writeStatus = -1;
				//Check if lengthField holds a hex word count that parseInt takes (at most 7 digits).
				else if(!activity.lengthField.getText().toString().matches("[0-9A-Fa-f]{1,7}"))
					activity.writeStatus = -3;
				//Check if dataField size is equal to the specified length time 4.
				else if((Integer.parseInt(activity.lengthField.getText().toString(), 16) * 4) != activity.dataField.getText().toString().length())
					activity.writeStatus = -2;
				else
				{
					// Reached only when the data length equals the hex word count times 4. For
					// example, length "06" needs 6 * 4 = 24 characters, giving W1,0002,06,<24
					// chars>.
					activity.writeStatus = 0;
					//W<memBank>,<startAddr>,<dataLen>,<data>
					writeCommand = "W" + activity.memBankSpinner.getSelectedItemPosition() + ','
							+ activity.addressField.getText().toString() + ','
							+ activity.lengthField.getText().toString() + ','
							+ activity.dataField.getText().toString();
					activity.appendMessage(">>Write " + activity.memBankName + "...");
					//send Write Tag command
					activity.lastResponse = activity.reader.query(writeCommand);
				}
				// Sent for every outcome, including the error statuses, so the handler reports
				// the result and clears writing.
				activity.uiHandler.sendEmptyMessage(242);
			}
			break;
		}
	}
}
