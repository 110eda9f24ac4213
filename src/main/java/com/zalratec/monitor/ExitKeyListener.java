/*
 * Handles key presses on the unplug warning. Back dismisses the monitor's unplug dialog, notifies
 * exit, and returns true to consume the key. Other keys pass through.
 */
package com.zalratec.monitor;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ExitKeyListener implements DialogInterface.OnKeyListener {
	final ReaderMonitor monitor;
	
	ExitKeyListener(ReaderMonitor monitor) { this.monitor = monitor; }
	
@Override
public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	boolean result = false;
    if(keyCode == KeyEvent.KEYCODE_BACK){
      result = true;
      monitor.unplugDialog.dismiss();
      monitor.notifyExit();
    }
    return result;
}
}
