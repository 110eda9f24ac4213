package com.jalvenia.reader.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void opensOnTheEpcBankWithButtonsDisabledAndShowsAbout() {
        assertEquals("Get EPC", activity.getEpcButton.getText().toString());
        assertEquals("Read Tag", activity.readTagButton.getText().toString());
        assertEquals("Write Tag", activity.writeTagButton.getText().toString());
        assertFalse(activity.getEpcButton.isEnabled());
        assertFalse(activity.readTagButton.isEnabled());
        assertFalse(activity.writeTagButton.isEnabled());
        assertEquals("EPC", activity.memBankSpinner.getSelectedItem());
        assertEquals("0002", activity.addressField.getText().toString());
        assertEquals("06", activity.lengthField.getText().toString());
        assertEquals(0, activity.messages.size());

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
    public void hexKeyboardTypesAtTheCursorAndDeletes() throws Exception {
        KeyboardView keyboard = activity.findViewById(R.id.keyboard_view);
        assertEquals(View.GONE, keyboard.getVisibility());
        touch(activity.dataField);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        press(keyboard, 'A');
        press(keyboard, 'B');
        assertEquals("AB", activity.dataField.getText().toString());

        touch(activity.addressField);
        activity.addressField.setSelection(4);
        press(keyboard, 'F');
        assertEquals("0002F", activity.addressField.getText().toString());
        press(keyboard, Keyboard.KEYCODE_DELETE);
        press(keyboard, Keyboard.KEYCODE_DELETE);
        assertEquals("000", activity.addressField.getText().toString());
        press(keyboard, 8680);
        assertEquals(View.INVISIBLE, keyboard.getVisibility());
    }

    private void touch(View field) {
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(field, activity.getWindow().getCurrentFocus());
    }

    /** Presses a key through the listener that KeyboardHelper installed on the view. */
    private static void press(KeyboardView keyboard, int code) throws Exception {
        Method listener = KeyboardView.class.getDeclaredMethod("getOnKeyboardActionListener");
        listener.setAccessible(true);
        ((KeyboardView.OnKeyboardActionListener) listener.invoke(keyboard)).onKey(code, new int[] {code});
    }
}
