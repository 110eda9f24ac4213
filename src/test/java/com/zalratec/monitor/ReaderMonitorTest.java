/*
 * Tests MainActivity's handling of the reader jack from outside its package, finding the widgets
 * by view id. Headset-plug broadcasts from TagReader.plug start a check shown in a ProgressDialog.
 * The check either ends with the reader's version and serial, or ends in a not-found alert whose
 * negative button retries. Unplugging resets the screen behind a dialog, and Back on these dialogs
 * finishes the activity. A last test checks that ReaderMonitor refuses a second open while the
 * activity's reader is open.
 */
package com.zalratec.monitor;

import static com.jalvenia.reader.stub.ReaderStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;

import com.jalvenia.reader.audio.MainActivity;
import com.jalvenia.reader.audio.R;
import com.jalvenia.reader.stub.TagReader;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderMonitorTest {
    /**
     * The check's message once the reader has answered V with V1.05 and S with SRD0000717.
     */
    private static final String FOUND = "版本: V" + TagReader.VERSION + "\n序號: S" + TagReader.SERIAL;
    private final TagReader reader = new TagReader();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Button getEpc;

    @Before
    public void open() {
        reader.connect();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        getEpc = activity.findViewById(R.id.getEPC);
        idle();
    }

    @After
    public void close() {
        TagReader.plug(activity, false);
        idle();
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private static String checkMessage() {
        Dialog check = ShadowDialog.getLatestDialog();
        // Gives "" when the newest dialog is not a ProgressDialog, so that waits on the message
        // just keep polling.
        return check instanceof ProgressDialog ? shadowOf((ProgressDialog) check).getMessage().toString() : "";
    }

    private boolean buttonsEnabled() {
        return getEpc.isEnabled() && activity.findViewById(R.id.readTag).isEnabled()
                && activity.findViewById(R.id.writeTag).isEnabled();
    }

    private static void pressBack(Dialog dialog) {
        // Only the key-down half of Back is sent. The asserts after each call show that the
        // dialogs react to it.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void plugInRaisesTheVolumeChecksTheReaderAndEnablesTheButtonsAfterTwoSeconds() throws Exception {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        TagReader.plug(activity, true);
        idle();
        // Plugging in sets the music stream to its maximum volume, whatever it was before.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("正在連接Reader...", checkMessage());

        assertTrue(idleUntil(() -> checkMessage().equals(FOUND)));
        long found = System.currentTimeMillis();
        assertFalse(getEpc.isEnabled());
        // After the reader is found, the dialog stays up and the buttons stay disabled.
        assertTrue(idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // Real time, since the app's threads run on the real clock. 1900 rather than 2000 allows
        // for found being taken up to a polling step after the message changed.
        assertTrue(System.currentTimeMillis() - found >= 1900);
        assertTrue(idleUntil(this::buttonsEnabled));
    }

    @Test
    public void silentReaderIsNotFoundAndTheRetryFindsItOnceItAnswers() throws Exception {
        // A disconnected reader never answers, so the check must end in the not-found dialog.
        reader.disconnect();
        TagReader.plug(activity, true);
        // ProgressDialog is itself an AlertDialog, so it is ruled out to find the not-found alert.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未找到Reader裝置，請確認是否已正確插好.", shadowOf(notFound).getMessage().toString());
        assertFalse(getEpc.isEnabled());

        // Reconnected before the retry, so the retried check finds the reader.
        reader.connect();
        notFound.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(notFound.isShowing());
        assertTrue(idleUntil(() -> checkMessage().equals(FOUND)));
        assertTrue(idleUntil(this::buttonsEnabled));
    }

    @Test
    public void backOnTheNotFoundDialogLeavesTheApp() {
        // This broadcast brings up the not-found dialog directly, without a failing check first.
        activity.sendBroadcast(new Intent(VersionCheckThread.ACTION_CHECK_DIALOG));
        idle();
        AlertDialog notFound = ShadowAlertDialog.getLatestAlertDialog();
        pressBack(notFound);
        assertFalse(notFound.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unplugResetsTheScreenAndPlugBackChecksAgain() throws Exception {
        TagReader.plug(activity, true);
        assertTrue(idleUntil(this::buttonsEnabled));
        getEpc.performClick();
        ListView messages = activity.findViewById(R.id.listViewMessage);
        assertTrue(idleUntil(() -> messages.getAdapter().getCount() >= 2));
        assertTrue(messages.getChildCount() > 0);

        TagReader.plug(activity, false);
        // The unplug is handled by the app's own threads, so the test waits until Get EPC is
        // disabled.
        assertTrue(idleUntil(() -> !getEpc.isEnabled()));
        idle();
        // The list's rows are already removed before the dialog's contents are checked.
        assertEquals(0, messages.getChildCount());
        messages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The looper is run past the tap timeout between down and up, so the touch is held as a
        // tap on the emptied list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 10));
        messages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        AlertDialog unplugged = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(unplugged.isShowing());
        assertEquals("請插入耳機孔Reader裝置，或離開程式", shadowOf(unplugged).getMessage().toString());
        assertFalse(activity.findViewById(R.id.readTag).isEnabled());
        assertFalse(activity.findViewById(R.id.writeTag).isEnabled());
        assertEquals("Get EPC", getEpc.getText().toString());
        // The unplug also stops polling, relabels Get EPC and empties the message adapter.
        assertEquals(0, messages.getAdapter().getCount());

        TagReader.plug(activity, true);
        idle();
        // Plugging back in dismisses the unplug dialog and starts a new check.
        assertFalse(unplugged.isShowing());
        assertTrue(idleUntil(() -> checkMessage().equals(FOUND)));
        assertTrue(idleUntil(this::buttonsEnabled));

        TagReader.plug(activity, false);
        idle();
        pressBack(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leaveOnTheUnplugDialogFinishesTheApp() {
        TagReader.plug(activity, false);
        idle();
        AlertDialog unplugged = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is the one that leaves the app.
        assertEquals("離開", unplugged.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        unplugged.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theReaderOpensOnceUntilItIsClosed() {
        try {
            // A new ReaderMonitor fails too, so the opened state is shared across ReaderMonitor
            // instances.
            new ReaderMonitor().open(activity);
            fail("a second open must fail while the activity's reader is open");
        } catch (Exception e) {
            assertEquals("fail: already opened", e.getMessage());
        }
    }
}
