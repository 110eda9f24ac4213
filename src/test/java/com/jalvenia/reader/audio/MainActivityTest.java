/*
 * Tests MainActivity under Robolectric against the TagReader stub, which hears each AudioTrack
 * write and answers through the Microphone shadow. Every test connects the reader before the
 * activity is set up, and ends by broadcasting an unplug and destroying the activity. Tests that
 * use the buttons first call plugIn, which runs the main looper until the reader check is over.
 * The tests read the activity's buttons, fields, messages and lastResponse directly. They reach
 * the private pollThread and the keyboard view's listener by reflection.
 */
package com.jalvenia.reader.audio;

import static com.jalvenia.reader.stub.ReaderStart.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalvenia.reader.stub.TagReader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The reply TagReader gives to a Q command: Q, then six words of its EPC bank from word 2,
     * E200 through 92A3.
     */
    private static final String EPC = "QE2001A2B3C4D5E6F708192A3";
    private final TagReader reader = new TagReader();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void open() {
        // Connected before setup, so the reader hears every AudioTrack write the activity makes
        // from its start.
        reader.connect();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(10);
    }

    @After
    public void close() {
        // The unplug is handled on the main looper before the activity is paused, stopped and
        // destroyed.
        TagReader.plug(activity, false);
        idle(10);
        controller.pause().stop().destroy();
    }

    /**
     * Advances the main looper's clock by the given time and runs the tasks that fall due in it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plugs the reader in and waits until this plug's check has finished and the buttons are on. */
    private void plugIn() throws InterruptedException {
        TagReader.plug(activity, true);
        // idleUntil gives up after 60 s of real time and returns false, so a check that never ends
        // fails this assert instead of hanging.
        assertTrue(idleUntil(() -> {
            Dialog check = ShadowDialog.getLatestDialog();
            return check instanceof ProgressDialog && shadowOf(check).hasBeenDismissed()
                    && activity.writeTagButton.isEnabled();
        }));
    }

    /**
     * Takes the newest entry. The list must not be empty here, or the index is -1.
     */
    private String lastMessage() {
        return (String) activity.messages.get(activity.messages.size() - 1);
    }

    @Test
    public void opensOnTheEpcBankWithButtonsDisabledAndShowsAbout() {
        assertEquals("Get EPC", activity.getEpcButton.getText().toString());
        assertEquals("Read Tag", activity.readTagButton.getText().toString());
        assertEquals("Write Tag", activity.writeTagButton.getText().toString());
        // Before any plug all three buttons start disabled, while the fields already hold the EPC
        // bank's defaults.
        assertFalse(activity.getEpcButton.isEnabled());
        assertFalse(activity.readTagButton.isEnabled());
        assertFalse(activity.writeTagButton.isEnabled());
        assertEquals("EPC", activity.memBankSpinner.getSelectedItem());
        assertEquals("0002", activity.addressField.getText().toString());
        assertEquals("06", activity.lengthField.getText().toString());
        assertEquals(0, activity.messages.size());

        // RoboMenu lets the options menu be built and an item selected without a real window.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_About));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.about_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.about_msg), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.ok_label),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void eachBankFillsItsAddressAndLength() {
        // Address and length for each spinner position. Position 1 matches the EPC defaults
        // checked above.
        String[][] fields = {{"0000", "04"}, {"0002", "06"}, {"0000", "04"}, {"0000", "01"}};
        // The spinner starts on position 1. This order makes every setSelection a change of
        // position, so each one reaches the selection handling.
        for (int bank : new int[] {3, 2, 0, 1}) {
            activity.memBankSpinner.setSelection(bank);
            // Gives the posted selection callback time to run and fill both fields.
            idle(100);
            assertEquals(fields[bank][0], activity.addressField.getText().toString());
            assertEquals(fields[bank][1], activity.lengthField.getText().toString());
        }
    }

    @Test
    public void getEpcListsTheTagsEpcUntilStopAndHoldsBack() throws Exception {
        plugIn();
        activity.getEpcButton.performClick();
        assertEquals("Stop", activity.getEpcButton.getText().toString());
        assertFalse(activity.readTagButton.isEnabled());
        assertFalse(activity.writeTagButton.isEnabled());
        // A header and at least two EPC replies show that Get EPC keeps polling until it is
        // stopped.
        assertTrue(idleUntil(() -> activity.messages.size() >= 3));
        assertEquals(">>> Get EPC", activity.messages.get(0));
        assertEquals(EPC, activity.messages.get(1));
        assertEquals(EPC, activity.messages.get(2));

        // Back, pressed and released while polling, must not finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        activity.getEpcButton.performClick();
        assertEquals("Get EPC", activity.getEpcButton.getText().toString());
        assertTrue(activity.readTagButton.isEnabled());
        assertTrue(activity.writeTagButton.isEnabled());
        // With polling stopped, the message count must stay the same over 500 ms more of looper
        // time.
        int listed = activity.messages.size();
        idle(500);
        assertEquals(listed, activity.messages.size());
    }

    @Test
    public void readTagListsTheChosenBanksWordsAndNotTheReadersRefusal() throws Exception {
        plugIn();
        // Position 2 is TID. Its defaults, address 0000 and length 04, cover the bank's four
        // words.
        activity.memBankSpinner.setSelection(2);
        idle(100);
        activity.readTagButton.performClick();
        assertTrue(idleUntil(() -> activity.messages.size() >= 2));
        activity.readTagButton.performClick();
        assertEquals(">>> Read Tag: TID", activity.messages.get(0));
        // R followed by the TID words E280 1160 2000 0C41.
        assertEquals("RE280116020000C41", activity.messages.get(1));

        // the TID bank holds 4 words: the reader answers "E", which is not listed
        activity.messages.clear();
        // With five words, TagReader's word lookup runs past the four-word bank and throws, and it
        // answers "E".
        activity.lengthField.setText("05");
        activity.readTagButton.performClick();
        // The wait is on lastResponse, because the refusal never reaches the messages.
        assertTrue(idleUntil(() -> "E".equals(activity.lastResponse)));
        activity.readTagButton.performClick();
        assertEquals(1, activity.messages.size());
    }

    @Test
    public void writeTagChecksTheDataThenWritesWhatReadTagReturns() throws Exception {
        plugIn();
        // Position 3 is USER: address 0000, length 01, which asks for four hex characters of data.
        activity.memBankSpinner.setSelection(3);
        idle(100);
        activity.writeTagButton.performClick();
        idle(10);
        assertEquals("Ensure Data field has a value!!", ShadowToast.getTextOfLatestToast());

        // Five hex characters against the four that length 01 needs: one extra.
        activity.dataField.setText("BEEF1");
        activity.writeTagButton.performClick();
        idle(10);
        assertEquals("There are extra 1 character in the Data field.", ShadowToast.getTextOfLatestToast());
        assertEquals(">>more than 1 words...", lastMessage());
        // The ListView shows exactly the one message added so far.
        assertEquals(1, ((ListView) activity.findViewById(R.id.listViewMessage)).getCount());
        // Two characters, fewer than one word needs.
        activity.dataField.setText("BE");
        activity.writeTagButton.performClick();
        idle(10);
        assertEquals(">>less than 2 words...", lastMessage());
        activity.lengthField.setText("");
        activity.writeTagButton.performClick();
        idle(10);
        assertEquals("Ensure Length field has a hex value!!", ShadowToast.getTextOfLatestToast());
        // 32 words: more than the USER bank holds, and a frame longer than ToneSender's first buffer
        activity.lengthField.setText("20");
        // 8 × 16 = 128 characters, exactly 4 × 32, so the length check passes and the frame
        // reaches TagReader. Its 16-word USER bank then makes it answer "E".
        activity.dataField.setText("0123456789ABCDEF".repeat(8));
        activity.writeTagButton.performClick();
        idle(10);
        assertEquals("E", activity.lastResponse);
        activity.lengthField.setText("01");

        activity.dataField.setText("BEEF");
        activity.writeTagButton.performClick();
        idle(10);
        // The write adds two messages, a header and the reply. TagReader answers W with the word
        // read back after storing it.
        assertEquals(">>Write USER...", activity.messages.get(activity.messages.size() - 2));
        assertEquals("WBEEF", lastMessage());
        activity.readTagButton.performClick();
        // The read is clicked again once its reply is listed. The reply must show the word just
        // written.
        assertTrue(idleUntil(() -> lastMessage().startsWith("R")));
        activity.readTagButton.performClick();
        assertEquals("RBEEF", lastMessage());
    }

    @Test
    public void leavingStopsPollingClosesTheReaderAndRestoresTheVolume() throws Exception {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Plugging in raises the music volume, so starting at 3 shows whether destroy puts it
        // back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        plugIn();
        // pollThread is private, so it is read by reflection. It is taken before destroy so that
        // the thread can be checked afterwards.
        Field poll = MainActivity.class.getDeclaredField("pollThread");
        poll.setAccessible(true);
        Thread pollThread = (Thread) poll.get(activity);
        controller.pause().stop().destroy();
        assertFalse(pollThread.isAlive());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // After destroy, no receiver of the class named ReaderEventReceiver is still registered
        // with the application.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver.getClass().getSimpleName().equals("ReaderEventReceiver")));

        // A second activity must again reach the reader and get the EPC. This shows destroy
        // released what the first activity had opened.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        plugIn();
        activity.getEpcButton.performClick();
        assertTrue(idleUntil(() -> activity.messages.size() >= 2));
        activity.getEpcButton.performClick();
        assertEquals(EPC, activity.messages.get(1));
    }

    @Test
    public void hexKeyboardTypesAtTheCursorAndDeletes() throws Exception {
        KeyboardView keyboard = activity.findViewById(R.id.keyboard_view);
        // The hex keyboard stays GONE until a field takes focus.
        assertEquals(View.GONE, keyboard.getVisibility());
        touch(activity.dataField);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        press(keyboard, 'A');
        press(keyboard, 'B');
        assertEquals("AB", activity.dataField.getText().toString());
        // These keys are found by their labels, and their first key code is sent as pressed.
        for (String label : new String[] {"00", "01"}) {
            Keyboard.Key key = keyboard.getKeyboard().getKeys().stream()
                    .filter(k -> label.equals(String.valueOf(k.label))).findFirst().orElseThrow();
            press(keyboard, key.codes[0]);
        }
        assertEquals("AB0001", activity.dataField.getText().toString());

        touch(activity.addressField);
        // Cursor after the fourth character of "0002", so F is added at the end.
        activity.addressField.setSelection(4);
        press(keyboard, 'F');
        assertEquals("0002F", activity.addressField.getText().toString());
        // Each delete removes the character before the cursor: "0002F" becomes "0002", then "000".
        press(keyboard, Keyboard.KEYCODE_DELETE);
        press(keyboard, Keyboard.KEYCODE_DELETE);
        assertEquals("000", activity.addressField.getText().toString());
        // This key code leaves the keyboard INVISIBLE, not GONE as it was at the start.
        press(keyboard, 8680);
        assertEquals(View.INVISIBLE, keyboard.getVisibility());
    }

    private void touch(View field) {
        // A down and an up at the same point, which must give the field focus, as the assert below
        // checks.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(10);
        assertEquals(field, activity.getWindow().getCurrentFocus());
    }

    /** Presses a key through the listener that KeyboardHelper installed on the view. */
    private static void press(KeyboardView keyboard, int code) throws Exception {
        // getOnKeyboardActionListener is protected in KeyboardView, so it is called by reflection.
        // This sends the key without a touch on the keyboard view.
        Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        ((KeyboardView.OnKeyboardActionListener) listener.invoke(keyboard)).onKey(code, new int[] {code});
    }
}
