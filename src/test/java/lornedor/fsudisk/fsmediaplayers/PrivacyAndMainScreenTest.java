/*
 * Checks the launch flow under Robolectric: the starter activity asks for the privacy screen,
 * agreeing saves HasAgreePrivacy=1 in FSSettings.dat and lets the starter hand over to the main
 * screen, and on later starts the notice is skipped. Refusing calls System.exit, which a
 * SecurityManager intercepts so the JVM keeps running. Settings are cached in
 * SettingsUtils.ContextSettings.mSettings, so tests clear it to simulate a new process that
 * rereads the file. Each screen is opened by taking the intent the app started and building that
 * activity from it. The main screen's folder menu and its Back key are covered too.
 */
package lornedor.fsudisk.fsmediaplayers;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import lornedor.fsudisk.fsmediaplayers.ViewPrivacy.FSMediaPlayerViewPrivacyActivity;
import lornedor.fsudisk.fsmediaplayers.util.SettingsUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The launcher, the privacy notice and the main screen's Back key. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyAndMainScreenTest {

    @Before
    public void freshInstall() {
        // A new process: nothing loaded yet (the settings file lives in this test's files dir).
        SettingsUtils.ContextSettings.mSettings = null;
    }

    @Test
    public void firstStartAgreesThenOpensMainScreenAndLaterStartsSkipPrivacy() throws Exception {
        // The splash is kept as a controller so it can be paused and resumed once the notice
        // closes.
        ActivityController<FSMediaPlayerStarterActivity> splash =
                Robolectric.buildActivity(FSMediaPlayerStarterActivity.class).setup();
        FSMediaPlayerViewPrivacyActivity privacy = openPrivacy(false);
        // On first start the screen shows agree and refuse, and close is hidden.
        assertEquals("[同意, 拒绝]", shownButtons(privacy));
        // The shown notice must equal the bundled asset; both sides are trimmed, so only
        // surrounding whitespace may differ.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("assets/user_privacy.txt")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(),
                    ((TextView) privacy.findViewById(R.id.text_view_privacy)).getText().toString().trim());
        }

        privacy.findViewById(R.id.btnAgree).performClick();
        assertTrue(privacy.isFinishing());
        // The agreement is saved in the app's files dir, which the later restart rereads.
        File settings = new File(RuntimeEnvironment.getApplication().getFilesDir(), "FSSettings.dat");
        assertTrue(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8)
                .contains("HasAgreePrivacy=1"));

        // The splash resumes when the notice closes and hands over to the main screen.
        splash.pause().resume();
        // On resume, having agreed, the splash finishes itself and starts the main screen.
        assertTrue(splash.get().isFinishing());
        Intent next = AppDriver.nextStarted();
        assertEquals(FSMediaPlayer.class.getName(), next.getComponent().getClassName());
        FSMediaPlayer main = Robolectric.buildActivity(FSMediaPlayer.class, next).setup().get();
        // The main screen hosts the file browser fragment in its container, and its header begins
        // with the version prefix.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FSBrowserFragment);
        assertTrue(((TextView) main.findViewById(R.id.text)).getText().toString().startsWith("FSMediaPlayer v"));

        // Next start: a new process reads the saved answer and goes straight to the main screen.
        SettingsUtils.ContextSettings.mSettings = null;
        FSMediaPlayerStarterActivity second =
                Robolectric.buildActivity(FSMediaPlayerStarterActivity.class).setup().get();
        // The second start finishes at once and starts only the main screen; the null afterwards
        // proves no privacy screen was asked for.
        assertTrue(second.isFinishing());
        assertEquals(FSMediaPlayer.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        assertNull(AppDriver.nextStarted());
    }

    @Test
    @SuppressWarnings("removal")
    public void refuseExitsWithoutSaving() throws Exception {
        Robolectric.buildActivity(FSMediaPlayerStarterActivity.class).setup();
        FSMediaPlayerViewPrivacyActivity privacy = openPrivacy(false);
        SecurityManager old = System.getSecurityManager();
        ExitTrap trap = new ExitTrap();
        // Installs the trap so the exit that refuse triggers throws out of performClick instead of
        // ending the test JVM.
        System.setSecurityManager(trap);
        try {
            privacy.findViewById(R.id.btnRefuse).performClick();
            fail("System.exit was not called");
        } catch (SecurityException expected) {
            // The exit status the app asked for is 0.
            assertEquals(Integer.valueOf(0), trap.status);
        } finally {
            // Restores the previous manager even on failure, so later tests run without the trap.
            System.setSecurityManager(old);
        }
        assertTrue(privacy.isFinishing());
        // Refusing writes no settings file and leaves the answer empty.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "FSSettings.dat").exists());
        assertEquals("", SettingsUtils.mAppVars.mSettings.GetValue("HasAgreePrivacy"));
    }

    @Test
    public void folderMenuAtRootShowsPrivacyWithCloseOnly() {
        FSMediaPlayer main = AppDriver.startMain();
        main.findViewById(R.id.folder_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // At the root only the privacy entry is left.
        assertEquals(1, popup.getMenu().size());
        // Calls the popup's listener directly with the privacy item, as a tap on that entry would.
        org.robolectric.Shadows.shadowOf(popup).getOnMenuItemClickListener()
                .onMenuItemClick(popup.getMenu().findItem(R.id.app_view_privacy));

        FSMediaPlayerViewPrivacyActivity privacy = openPrivacy(true);
        // Opened from the menu, the notice shows only its close button.
        assertEquals("[关闭]", shownButtons(privacy));
        privacy.findViewById(R.id.btnClose).performClick();
        assertTrue(privacy.isFinishing());
        // Closing the notice finishes only itself; the main screen stays.
        assertFalse(main.isFinishing());
    }

    @Test
    public void backGoesUpFromSubFolderAndLeavesAtTheRoot() throws Exception {
        File disk = AppDriver.disk("033.001");
        AppDriver.write(new File(disk, "1/音乐/a.mp3"), new byte[]{1});
        FSMediaPlayer main = AppDriver.openDisk("033.001");
        // Row 0 is "..", so row 1 is the folder holding a.mp3.
        AppDriver.tap(main, 1);
        assertEquals("[..|返回上一层, a.mp3|file]", AppDriver.rows(main).toString());

        // Back goes up one level at a time: from the folder to the disk root, then to the device
        // list, and only there does it finish the main screen.
        pressBack(main);
        assertEquals("[..|返回上一层, 音乐|1 个文件]", AppDriver.rows(main).toString());
        pressBack(main);
        assertTrue(AppDriver.rows(main).get(0).startsWith("USB设备_1("));
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    private static void pressBack(FSMediaPlayer main) {
        // A full key press, down then up, as the system delivers it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppDriver.idle();
    }

    /** The privacy screen the app asked for, in the mode it asked for. */
    private static FSMediaPlayerViewPrivacyActivity openPrivacy(boolean fromView) {
        Intent intent = AppDriver.nextStarted();
        assertEquals(FSMediaPlayerViewPrivacyActivity.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing FromView extra fails the
        // check.
        assertEquals(fromView, intent.getBooleanExtra("FromView", !fromView));
        return Robolectric.buildActivity(FSMediaPlayerViewPrivacyActivity.class, intent).setup().get();
    }

    private static String shownButtons(FSMediaPlayerViewPrivacyActivity privacy) {
        List<String> shown = new ArrayList<>();
        // Visible button texts in a fixed order (agree, refuse, close), so the joined string can
        // be compared directly.
        for (int id : new int[]{R.id.btnAgree, R.id.btnRefuse, R.id.btnClose}) {
            TextView button = privacy.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                shown.add(button.getText().toString());
            }
        }
        return shown.toString();
    }

    /** Stands in for the process's end: records the status System.exit asks for and stops there. */
    @SuppressWarnings("removal")
    private static final class ExitTrap extends SecurityManager {
        /**
         * Null until checkExit runs.
         */
        Integer status;

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing is what keeps System.exit from ending the JVM; the exception reaches the
            // test through performClick.
            throw new SecurityException("exit " + status);
        }

        /**
         * Every other permission check passes, so installing and later removing this manager still
         * works.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }
    }
}
