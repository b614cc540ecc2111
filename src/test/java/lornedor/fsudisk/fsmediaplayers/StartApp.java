package lornedor.fsudisk.fsmediaplayers;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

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
    public void start() throws Exception {
        UsbHost.plugDisk("001.002", false);
        Robolectric.buildActivity(FSMediaPlayerStarterActivity.class).setup();
        Activity privacy = startNext();
        System.out.println("== " + ((TextView) privacy.findViewById(R.id.text)).getText());
        privacy.findViewById(R.id.btnAgree).performClick();
        Robolectric.buildActivity(FSMediaPlayerStarterActivity.class).setup();
        FSMediaPlayer main = (FSMediaPlayer) startNext();
        ListView list = main.findViewById(R.id.list1);
        print(main, list);

        // Tap the device: the app asks for USB permission, the user allows it.
        list.performItemClick(null, 0, 0);
        UsbHost.answerPermission(UsbHost.plugDisk("001.002", false), true);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(50);
        }
        print(main, list);
    }

    private static Activity startNext() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity, ListView list) {
        System.out.println("== " + ((TextView) activity.findViewById(R.id.text)).getText());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.title)).getText() + "    "
                    + ((TextView) row.findViewById(R.id.text)).getText());
        }
    }
}
