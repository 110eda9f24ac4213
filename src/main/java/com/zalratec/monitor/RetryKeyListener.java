/*
 * Handles keys on the not-found dialog. Back dismisses the dialog and notifies the monitor's exit
 * listener instead of retrying, returning true to consume the key; other keys are left unhandled.
 */
package com.zalratec.monitor;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class RetryKeyListener implements DialogInterface.OnKeyListener {	
	final ReaderMonitor monitor;
	
	RetryKeyListener (ReaderMonitor monitor) { this.monitor = monitor; }
	
@Override
public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	boolean result = false;
    if(keyCode == KeyEvent.KEYCODE_BACK){
      result = true;
      monitor.notFoundDialog.dismiss();
      monitor.notifyExit();
    }
    return result;
}
}
