/*
 * Identifies the reader on a background thread by querying the version and then the serial through
 * the monitor, and reports the result by broadcast. A reply counts only if it starts with its
 * command letter. Success sends the device action with both replies as text. Failure sends the
 * not-found action, but only while the headset is still marked plugged.
 */
package com.zalratec.monitor;

import android.content.Intent;

final class VersionCheckThread extends Thread{
	final ReaderMonitor monitor;
	
	VersionCheckThread(ReaderMonitor monitor) { this.monitor = monitor; }	
	
	public final void run(){
		String v = "None";
		String s = "None";
		boolean bReadyForSend = true;
		// query version
		for (int i=0; i<10; i++){
            v = monitor.query ("V");
            if (v.regionMatches (0, "V", 0, 1)) break;
            else if (i == 9) bReadyForSend = false;
		}
		// query serial no.
		if (bReadyForSend) {
			for (int i=0; i<5; i++){
				s = monitor.query ("S");
				if (s.regionMatches (0, "S", 0, 1)) break;
				else if (i == 4) bReadyForSend = false;
			}
		}
           if (bReadyForSend) {
                Intent intent = new Intent(ACTION_CHECK_DEVICE);
           	intent.putExtra(ACTION_MSG, "版本: "+ v + "\n序號: "+ s);
           	intent.putExtra(ACTION_RESULT, true );
           	monitor.context.sendBroadcast( intent );
           }else{
           	// If the reader was unplugged during the check, nothing is sent, because the unplug
           	// warning already covers it.
           	if (ReaderMonitor.headsetPlugged){
           		Intent intent = new Intent(ACTION_CHECK_DIALOG);
           		intent.putExtra(ACTION_MSG, "");
           		intent.putExtra(ACTION_RESULT, true);
           		monitor.context.sendBroadcast( intent );
           	}
           }
	}
    /**
     * ReaderEventReceiver's filters match these names; this thread and DelayedFinishThread send
     * them.
     */
    final public static String ACTION_CHECK_DEVICE = "ACTION_CHECK_DEVICE";
    final public static String ACTION_CHECK_DIALOG = "ACTION_CHECK_DIALOG";
    final public static String ACTION_CHECK_DEVICE_FINISH = "ACTION_CHECK_DEVICE_FINISH";
    final public static String ACTION_MSG = "ACTION_MSG";
    final public static String ACTION_RESULT = "ACTION_RESULT";	
}
