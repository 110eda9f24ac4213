/*
 * Owns the tone link to a reader plugged into the headset jack, together with the dialogs that
 * track the reader. open() registers one ReaderEventReceiver for headset plug events and the three
 * check actions, starts the tone sender and receiver, and sets the opened flag. close() reverses
 * these steps and restores any saved media volume. query() sends a command as tones and reads the
 * reply; VersionCheckThread uses it to identify the reader. The three flags are static, so every
 * instance shares them, and open() refuses to run while any instance is open.
 */
package com.zalratec.monitor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.dalravik.modem.ToneReceiver;
import com.dalravik.modem.ToneSender;

public class ReaderMonitor{
	private ToneSender toneSender  = new ToneSender ( );
    private ToneReceiver toneReceiver  = new ToneReceiver ( );
    /**
     * These flags are read directly by the receiver and by VersionCheckThread.
     */
    static boolean opened = false;
    static boolean headsetPlugged = false;
    static boolean checkFinished = false;
    Context context = null;
    // 1. 程式 listener
    public ExitListener listener = null;
    // 2. Headset Plug Event
    private final BroadcastReceiver receiver = new ReaderEventReceiver (this);
    // 2-1. 耳機拔除提示
    Dialog unplugDialog = null;
    // 2-2. 版本不符提示
    Dialog notFoundDialog = null;
    // 3. 訊號量設為最大
    AudioManager audioManager;
    /**
     * -1 means nothing was saved; the receiver sets this only when it raises the volume.
     */
    int savedVolume = -1;     // 保存的原始音量
    // 4. 顯示讀寫程序
    ProgressDialog progressDialog;
    
    public ReaderMonitor(  ){	
        
    }
    
	/**
	 * Returns null when isListening() reports true, because nothing is sent in that case.
	 * Otherwise it returns the reply, "NULL" for an empty reply, or null if sending or reading
	 * threw.
	 */
	public String query (String px_cmd) {
        String lv_rtnStr = null;
        if (! toneReceiver.isListening()) {
    		try {
				toneSender.send (px_cmd); 
    			lv_rtnStr = toneReceiver.readMessage();
                 if (lv_rtnStr.equals(""))
                     lv_rtnStr = "NULL";
    		}
    		catch (Exception e) {  
    			e.printStackTrace();
            }
		}
		return lv_rtnStr;
    }

    // 程式結束 listener callback
    public void notifyExit() {
        // Does nothing until setListener() supplies a listener.
        if (listener != null)            
             listener.onExit ( );
    }
    
    public void open(Context px_context) {
    	try {
    		// The catch below rethrows this, and opened is true, so the existing registration is
    		// left alone.
    		if (opened) throw new Exception ("fail: already opened");
    		context = px_context;
        	IntentFilter filter = new IntentFilter();
        	filter.addAction ( Intent.ACTION_HEADSET_PLUG );
        	// The same receiver object is registered for all four actions.
        	context.registerReceiver (receiver, filter);
        	// register ACTION_CHECK_DEVICE
        	IntentFilter filter_check_device = new IntentFilter();
        	filter_check_device.addAction (VersionCheckThread.ACTION_CHECK_DEVICE);
           	// The check actions go through registerAppReceiver, so on Android 13 and later only
           	// this app's broadcasts reach them.
           	registerAppReceiver (filter_check_device);
        	// register ACTION_CHECK_DIALOG
        	IntentFilter filter_check_dialog = new IntentFilter();
        	filter_check_dialog.addAction (VersionCheckThread.ACTION_CHECK_DIALOG);
           	registerAppReceiver (filter_check_dialog);
        	// register ACTION_CHECK_DEVICE_FINISH
        	IntentFilter filter_check_device_finish = new IntentFilter();
        	filter_check_device_finish.addAction (VersionCheckThread.ACTION_CHECK_DEVICE_FINISH);
           	registerAppReceiver (filter_check_device_finish);
            // opened is set last, so a throw anywhere above leaves it false and lets the catch
            // unregister.
            toneSender.start();
            toneReceiver.startListening();
            opened = true;
    	}
		catch (Exception e) {
    		// close() skips a failed open, so what it registered is unregistered here.
    		if (!opened && context != null) {
    			// Unregistering removes every filter this receiver was registered with;
    			// IllegalArgumentException means it was never registered.
    			try { context.unregisterReceiver(receiver); } catch (IllegalArgumentException notRegistered) { }
    		}
    		// rethrow lets the checked Exception escape even though open() declares none.
    		throw rethrow(e);
		}
    }

    public void setListener(ExitListener px_listener) {
        listener = px_listener;
    }
    
    /**
     * Does nothing unless a monitor is open. It restores the volume, stops the tone link, clears
     * the flag, and then unregisters all four actions in one call.
     */
    public void close() {
    	if (opened) {
    		// 只在確實保存過原始音量時才還原
    		if (audioManager != null && savedVolume >= 0) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_SHOW_UI);
	        
	        toneSender.stop();
	        toneReceiver.stopListening();
	        opened = false;
	        if (receiver != null && context!=null) 
	        	context.unregisterReceiver(receiver);
    	}
    }
    
    /**
     * Reflects the last plug event any monitor received, since the flag is static.
     */
    public boolean isHeadsetPlugged() {
    	return headsetPlugged;
    }
    
    /**
     * True once a finish broadcast has arrived with no unplug since.
     */
    public boolean isCheckFinished() {
    	return checkFinished;
    }

    // 僅接收本程式自己送出的廣播
    private void registerAppReceiver(IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from API 33 on; older versions use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver (receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver (receiver, filter);
    }

    // 不宣告 checked exception 而直接拋出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to an erased T is unchecked, so the original Throwable is thrown unchanged; the
        // RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
