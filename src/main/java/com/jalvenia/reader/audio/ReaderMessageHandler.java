/*
 * Runs on the UI thread and turns the numeric codes sent by ButtonClickListener, CommandRunnable
 * and StatusPollTask into screen updates. A Get EPC or Read Tag result is listed, and the next
 * command is posted 10 ms later while running stays set and the headset is plugged in, so polling
 * loops until one of those fails. A write reports its validation status. Every message ends by
 * clearing writing.
 */
package com.jalvenia.reader.audio;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/** 
 * Handles the reader results and status changes on the UI thread:
 * 240 Get EPC, 241 Read Tag, 242 Write Tag, 243 headset unplugged, 244 enable buttons
 */
class ReaderMessageHandler extends Handler
{
	/** The main activity reference. */
	private final MainActivity activity;

	/**
	 * Instantiates a new message handler giving it the activity reference
	 *
	 * @param activity the activity
	 */
	ReaderMessageHandler(MainActivity activity)
	{
		super();
		this.activity = activity;
	}

	/**
	 * (@inheritdoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case 240:
			// A response is listed only if it starts with the command's own letter. Any other
			// response is dropped, but polling still continues.
			if(activity.lastResponse.regionMatches(0, "Q", 0, 1))
				activity.appendMessage(activity.lastResponse);
			if(activity.running && activity.reader.isHeadsetPlugged())
				activity.handler.postDelayed(activity.newCommandRunnable(R.id.getEPC), 10L);
			break;
		case 241:
			if(activity.lastResponse.regionMatches(0, "R", 0, 1))
				activity.appendMessage(activity.lastResponse);
			if(activity.running && activity.reader.isHeadsetPlugged())
				activity.handler.postDelayed(activity.newCommandRunnable(R.id.readTag), 10L);
			break;
		case 242:
			if (activity.writeStatus == -1)
			{
				Toast.makeText(activity.getApplicationContext(), "Ensure Data field has a value!!", Toast.LENGTH_SHORT).show();
				activity.dataField.requestFocus();
			}
			else if (activity.writeStatus == -3)
			{
				Toast.makeText(activity.getApplicationContext(), "Ensure Length field has a hex value!!", Toast.LENGTH_SHORT).show();
				activity.lengthField.requestFocus();
			}
			else if (activity.writeStatus == -2)
			{
				// Parsing is safe here because status -2 is set only after the hex check has
				// passed. For example, length "04" expects 16 characters, so 18 data characters
				// give a diff of 2, "extra 2".
				int diff = activity.dataField.getText().toString().length() - (Integer.parseInt(activity.lengthField.getText().toString(), 16) * 4);
				Toast.makeText(activity.getApplicationContext(), (diff > 0 ? "There are extra " + diff : "There are missing " + -diff)
						+ " character in the Data field.", Toast.LENGTH_SHORT).show();
				if(diff > 0)
					activity.appendMessage(">>more than " + diff + " words...");
				else
					activity.appendMessage(">>less than " + Math.abs(diff) + " words...");
			}
			else
			{
				if(activity.lastResponse.regionMatches(0, "W", 0, 1))
					activity.appendMessage(activity.lastResponse);
			}
			break;
		case 243:
			//Cancel all buttons
			activity.setButtonsEnabled(false);
			activity.running = false;
			if(activity.messages != null)
			{
				activity.messages.clear();
				activity.messageAdapter.notifyDataSetChanged();
			}
			activity.getEpcButton.setText("Get EPC");
			activity.readTagButton.setText("Read Tag");
			break;
		case 244:
			activity.setButtonsEnabled(true);
		}
		// This runs after every code, so a write attempt always leaves writing false once its 242
		// message is handled.
		activity.writing = false;
		super.handleMessage(msg);
	}
}
