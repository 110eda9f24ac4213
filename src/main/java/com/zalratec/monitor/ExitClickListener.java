/*
 * Handles the warning dialog's exit button by cancelling the dialog and then asking the monitor to
 * notify its exit listener, if one is set.
 */
package com.zalratec.monitor;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
	final ReaderMonitor monitor;
	
	ExitClickListener (ReaderMonitor monitor) { this.monitor = monitor; }
	
@Override
public final void onClick(DialogInterface dialog, int which) {
	dialog.cancel();
	monitor.notifyExit();
}
}
