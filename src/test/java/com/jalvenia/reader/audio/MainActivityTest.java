package com.jalvenia.reader.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;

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
}
