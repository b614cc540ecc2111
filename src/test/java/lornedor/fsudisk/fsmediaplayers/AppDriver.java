package lornedor.fsudisk.fsmediaplayers;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import lornedor.fsudisk.fsmediaplayers.util.SettingsUtils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: disks in FSUDISK_ROOT, the main screen, its rows, and waiting for workers. */
public final class AppDriver {

    /** A fresh disk folder BBB.DDD with LUN 1 and the given users ("Name", "Password=..", ...). */
    public static File disk(String busDev, String[]... users) throws IOException {
        File disk = new File(System.getenv("FSUDISK_ROOT"), busDev);
        delete(disk);
        assertTrue(new File(disk, "1").mkdirs());
        for (String[] user : users) {
            StringBuilder text = new StringBuilder();
            for (int i = 1; i < user.length; i++) {
                text.append(user[i]).append('\n');
            }
            write(new File(disk, user[0] + ".user"), text.toString().getBytes(StandardCharsets.UTF_8));
        }
        return disk;
    }

    /** The usual user: "Android" with password 123456 and every right. */
    public static File disk(String busDev) throws IOException {
        return disk(busDev, new String[]{"Android", "Password=123456", "New=1", "Export=1",
                "Import=1", "Delete=1", "MaxBindPCCount=0"});
    }

    public static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The main screen as the launcher opens it once the privacy notice is agreed. */
    public static FSMediaPlayer startMain() {
        SettingsUtils.ContextSettings.mSettings = null;
        return Robolectric.buildActivity(FSMediaPlayer.class).setup().get();
    }

    /** Plugs the disk in, taps its row, lets the user allow access and waits for its root. */
    public static FSMediaPlayer openDisk(String busDev) {
        UsbDevice device = UsbHost.plugDisk(busDev, false);
        FSMediaPlayer main = startMain();
        tap(main, 0);
        UsbHost.answerPermission(device, true);
        waitFor(() -> rows(main).size() > 1 || rows(main).get(0).contains("失败"));
        return main;
    }

    public static ListView list(Activity activity) {
        return activity.findViewById(R.id.list1);
    }

    public static void tap(Activity activity, int row) {
        ListView list = list(activity);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        idle();
    }

    /** Each row as "title|text". */
    public static List<String> rows(Activity activity) {
        ListView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.text)).getText());
        }
        return rows;
    }

    /** The position of the row whose title is name. */
    public static int row(Activity activity, String name) {
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(name + "|")) {
                return i;
            }
        }
        throw new AssertionError(name + " not in " + rows);
    }

    /** size bytes of a pattern that does not repeat every 256 bytes. */
    public static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 7 + i / 256);
        }
        return data;
    }

    /** Taps the title bar's folder menu. */
    public static PopupMenu folderMenu(FSMediaPlayer main) {
        main.findViewById(R.id.folder_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Taps the "more" button of a row. */
    public static PopupMenu rowMenu(FSMediaPlayer main, int row) {
        ListView list = list(main);
        list.getAdapter().getView(row, null, list).findViewById(R.id.item_more).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** The menu's item titles joined by ",". */
    public static String titles(PopupMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            titles.add(menu.getMenu().getItem(i).getTitle().toString());
        }
        return String.join(",", titles);
    }

    /** Runs the main looper until nothing is left and background workers have had their turn. */
    public static void idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            pause(20);
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            pause(30);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
