package com.jalvenia.reader.audio;

/** The Class StatusPollTask. */
class StatusPollTask implements Runnable
{
	/** The main activity reference. */
	private final MainActivity activity;

	/**
	 * Instantiates a new status poll task giving it the activity reference
	 *
	 * @param activity the activity
	 */
	StatusPollTask(MainActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * (@inheritdoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		// started follows whether the headset is plugged in. completed makes 244 fire only once
		// per plug-in.
		boolean started = false;
		boolean completed = false;
		
		//as long as activity is alive
		while(!activity.destroyed)
		{
			try
			{
				// Polls every 500 ms. An interrupt only cuts one wait short.
				Thread.sleep(500L);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
			//if head set was just unplugged and the started is active
			if(!activity.reader.isHeadsetPlugged() && started)
			{
				// Resetting completed allows 244 to be sent again after the next plug-in and
				// finished check.
				started = false;
				completed = false;
				//we cancelled all buttons
				activity.uiHandler.sendEmptyMessage(243);
			}
			//check if head set is just plugged in and started is not active
			else if(activity.reader.isHeadsetPlugged() && !started)
			{
				started = true;
			}
			
			//if we are now allowed to Read and Write, and the reader check is finished
			//we can enable all the buttons
			if(started && activity.reader.isCheckFinished() && !completed)
			{
				completed = true;
				activity.uiHandler.sendEmptyMessage(244);					
			}
		}
	}
}
