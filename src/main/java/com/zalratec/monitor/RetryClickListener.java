/*
 * Handles the not-found dialog's confirm button. It cancels the dialog, stores a new progress
 * dialog on the monitor, and starts another VersionCheckThread to check the reader again.
 */
package com.zalratec.monitor;

import android.app.ProgressDialog;
import android.content.DialogInterface;

final class RetryClickListener  implements DialogInterface.OnClickListener {
	final ReaderMonitor monitor;
	
	RetryClickListener (ReaderMonitor monitor) { this.monitor = monitor; }
	
@Override
public final void onClick(DialogInterface dialog, int which) {
	dialog.cancel();
	
	monitor.progressDialog = ProgressDialog.show(monitor.context, "請稍候...","正在連接Reader...");
	new VersionCheckThread(monitor).start();	
}
}
