/*
 * Receives headset plug events and the three check broadcasts, and drives the monitor's dialogs
 * and static flags from them. Unplugging clears the plug and check flags and shows a
 * non-cancelable warning that offers exit. Plugging in while the monitor is open raises media
 * volume to maximum, shows a progress dialog and starts a VersionCheckThread. That thread replies
 * by broadcast: the device action updates the progress text and schedules the finish broadcast,
 * the not-found action shows a retry dialog, and the finish action marks the check complete.
 */
package com.zalratec.monitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

final class ReaderEventReceiver extends BroadcastReceiver{
	final ReaderMonitor monitor;
	
	ReaderEventReceiver (ReaderMonitor monitor) { this.monitor = monitor; }	
	
	@Override
	public final void onReceive (Context context, Intent intent){
		// check Headset Plug Event 
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && intent.hasExtra("state")){
			// 未連接
			if (intent.getIntExtra("state", 0) == 0){
				// Both flags are reset, so isCheckFinished reports false until a later check
				// finishes.
				ReaderMonitor.headsetPlugged = false;
				ReaderMonitor.checkFinished = false;
				// progressDialog stays null until a check has started, hence the guard.
				if (monitor.progressDialog != null) monitor.progressDialog.dismiss();
				AlertDialog.Builder unplugDialogBuilder = new AlertDialog.Builder(monitor.context);
				unplugDialogBuilder.setTitle("警告")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("請插入耳機孔Reader裝置，或離開程式")
					.setCancelable(false)
					.setNegativeButton("離開", new ExitClickListener(monitor));
				monitor.unplugDialog = unplugDialogBuilder.create();
				monitor.unplugDialog.show();	
				// The dialog is not cancelable, so Back would otherwise do nothing; this listener
				// turns Back into an exit.
				monitor.unplugDialog.setOnKeyListener(new ExitKeyListener(monitor));
			} else if (intent.getIntExtra("state", 0) == 1){  
			// 已連接
				if (monitor.unplugDialog != null) monitor.unplugDialog.dismiss();
				// Clears any warning left over from an earlier unplug or a failed check.
				if (monitor.notFoundDialog != null) monitor.notFoundDialog.dismiss();
				// 將音量調完，送測
				if (ReaderMonitor.opened) {
					monitor.audioManager = (AudioManager) monitor.context.getSystemService(Context.AUDIO_SERVICE);  
					//取得最大音量  
					if (monitor.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
						!= monitor.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
						// The original level is saved only when it differs from the maximum. For
						// example, volume 7 of 15 saves 7 and sets 15. close() restores it only
						// when savedVolume is not negative.
						monitor.savedVolume = monitor.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						monitor.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
								     monitor.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 
								     AudioManager.FLAG_SHOW_UI);  
					}
					// This callback is blocked for 100 ms before the check begins.
					try {
						// 休息一下
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The dialog is stored on the monitor so the device and finish broadcasts can
					// update and dismiss it.
					monitor.progressDialog = ProgressDialog.show(monitor.context, "請稍候...","正在連接Reader...");
					new VersionCheckThread(monitor).start();	
				}
				// VersionCheckThread reads this flag after its queries fail and sends the
				// not-found broadcast only while it is true.
				ReaderMonitor.headsetPlugged = true;
			}
		}
		// check ACTION_CHECK_DEVICE
		String action = intent.getAction();
		// The headset branch does not return, so the action is tested again; a plug action matches
		// none of these checks.
		if (action.equals(VersionCheckThread.ACTION_CHECK_DEVICE)){
    	       // The extra holds the version and serial text built by VersionCheckThread;
    	       // DelayedFinishThread sends the finish action later.
    	       monitor.progressDialog.setMessage (intent.getExtras().getString(VersionCheckThread.ACTION_MSG));
    	       (new DelayedFinishThread(monitor)).start();
		} 
		// check ACTION_CHECK_DIALOG
		else if (action.equals(VersionCheckThread.ACTION_CHECK_DIALOG)){
			if (monitor.progressDialog != null) monitor.progressDialog.dismiss();
			AlertDialog.Builder notFoundDialogBuilder = new AlertDialog.Builder(monitor.context);
			notFoundDialogBuilder.setTitle("警告")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("未找到Reader裝置，請確認是否已正確插好.")
				.setCancelable(false)
				.setNegativeButton("確認", new RetryClickListener(monitor));
			monitor.notFoundDialog = notFoundDialogBuilder.create();
			monitor.notFoundDialog.show();	
			// Confirming retries the check through RetryClickListener, while Back exits through
			// RetryKeyListener.
			monitor.notFoundDialog.setOnKeyListener(new RetryKeyListener(monitor));
		}
		// check ACTION_CHECK_DEVICE_FINISH
		else if (action.equals(VersionCheckThread.ACTION_CHECK_DEVICE_FINISH)) {
			// isCheckFinished now reports true until the next unplug resets it.
			ReaderMonitor.checkFinished = true;
			monitor.progressDialog.dismiss();
		}
	}
}
