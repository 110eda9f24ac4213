package com.jalvenia.reader.audio;

/** The Runnable that posts commands to Audio Reader */
class CommandRunnable implements Runnable
{
	/** The main activity reference. */
	private final MainActivity activity;

	/** The command id of the command to run */
	private final int command;

	/**
	 * Instantiates a new command runnable giving it the activity reference
	 *
	 * @param activity the activity
	 * @param command the command id
	 */
	CommandRunnable(MainActivity activity, final int command)
	{
		this.activity = activity;
		this.command = command;
	}

	/**
	 * (@inheritdoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		// Rechecked on every run so Stop or unplugging ends the loop. After each reply,
		// ReaderMessageHandler posts the next run.
		if(activity.running && activity.reader.isHeadsetPlugged())
		{
			switch(command)
			{
			case R.id.getEPC:
				{
					// Stored before the message is sent, because the handler reads lastResponse
					// when it handles 240.
					activity.lastResponse = activity.reader.query("Q");
					activity.uiHandler.sendEmptyMessage(240);
				}						
				break;
			case R.id.readTag:
				{
					// With the EPC defaults this builds "R1,0002,06".
					String readCommand;
					//R<memBank>,<startAddr>,<dataLen>
					readCommand = "R" + activity.memBankSpinner.getSelectedItemPosition() + ','
							+ activity.addressField.getText().toString() + ','
							+ activity.lengthField.getText().toString();
					activity.lastResponse = activity.reader.query(readCommand);
					activity.uiHandler.sendEmptyMessage(241);
				}						
				break;
			}
		}
		else
			activity.handler.removeCallbacks(this);
	}
}
