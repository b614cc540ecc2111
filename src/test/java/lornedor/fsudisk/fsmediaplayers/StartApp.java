package lornedor.fsudisk.fsmediaplayers;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a user would, under Robolectric, with the example disk of stubs/disk plugged
 * in as USB device 001.002, and prints what the main screen's list shows.
 * Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        UsbDevice disk = UsbHost.plugDisk("001.002", false);
        ActivityController<FSMediaPlayerStarterActivity> starter =
                Robolectric.buildActivity(FSMediaPlayerStarterActivity.class).setup();
        Activity privacy = startNext();
        System.out.println("== " + ((TextView) privacy.findViewById(R.id.text)).getText());
        starter.pause();
        privacy.findViewById(R.id.btnAgree).performClick();
        starter.resume();
        FSMediaPlayer main = (FSMediaPlayer) startNext();
        print(main);

        // Tap the device: the app asks for USB permission, the user allows it.
        AppDriver.tap(main, 0);
        UsbHost.answerPermission(disk, true);
        AppDriver.waitFor(() -> AppDriver.rows(main).size() > 1);
        print(main);
    }

    @SuppressWarnings("unchecked")
    private static Activity startNext() {
        Intent next = AppDriver.nextStarted();
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + ((TextView) activity.findViewById(R.id.text)).getText());
        AppDriver.rows(activity).forEach(System.out::println);
    }
}
