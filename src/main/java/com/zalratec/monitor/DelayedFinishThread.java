/*
 * Waits about two seconds on its own thread, then broadcasts the check-finish action with an empty
 * message and a true result through the monitor's context.
 */
package com.zalratec.monitor;

import android.content.Intent;

final class DelayedFinishThread extends Thread{
	final ReaderMonitor monitor;
	
	DelayedFinishThread(ReaderMonitor monitor) { this.monitor = monitor; }	
	
	@Override
	public final void run(){
		try {
			// The pause keeps the version and serial text visible in the progress dialog before
			// the finish broadcast dismisses it.
			Thread.sleep(2000);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(VersionCheckThread.ACTION_CHECK_DEVICE_FINISH);
		intent.putExtra(VersionCheckThread.ACTION_MSG, "");
		intent.putExtra(VersionCheckThread.ACTION_RESULT, true);
		monitor.context.sendBroadcast(intent);		
		super.run();
	}
}
