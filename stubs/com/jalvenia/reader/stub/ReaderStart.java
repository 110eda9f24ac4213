/*
 * The start: stands in for the phone (Robolectric is the Android host). It launches MainActivity,
 * plugs the TagReader stand-in in, waits for the reader check, prints the screen and saves
 * target/screen.png. Run it with: mvn -q test -Dtest=ReaderStart
 */
package com.jalvenia.reader.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvenia.reader.audio.MainActivity;
import com.jalvenia.reader.audio.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderStart {
    /**
     * Runs the main looper (and its clock) while the app's threads work, until the condition holds
     * (at most 60 s).
     */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void start() throws Exception {
        new TagReader().connect();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TagReader.plug(activity, true);
        Button getEpc = activity.findViewById(R.id.getEPC);
        idleUntil(getEpc::isEnabled);

        Dialog progress = ShadowDialog.getLatestDialog();
        if (progress instanceof ProgressDialog) {
            System.out.println("Check: " + shadowOf((ProgressDialog) progress).getMessage());
        }
        for (int id : new int[] {R.id.getEPC, R.id.readTag, R.id.writeTag}) {
            Button button = activity.findViewById(id);
            System.out.println("Button " + button.getText() + (button.isEnabled() ? ": enabled" : ": disabled"));
        }
        Spinner bank = activity.findViewById(R.id.spinner_MemBank);
        System.out.println("Bank " + bank.getSelectedItem()
                + ", address " + ((TextView) activity.findViewById(R.id.editText_Address)).getText()
                + ", length " + ((TextView) activity.findViewById(R.id.editText_Length)).getText());
        ListView messages = activity.findViewById(R.id.listViewMessage);
        System.out.println("Messages: " + messages.getCount());
        for (int i = 0; i < messages.getCount(); i++) {
            System.out.println("  " + messages.getItemAtPosition(i));
        }

        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen saved to target/screen.png");
        controller.pause().stop().destroy();
    }
}
