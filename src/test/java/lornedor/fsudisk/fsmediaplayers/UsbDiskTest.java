/*
 * Covers the root device list and opening a disk: which USB devices are listed and how they are
 * named, the permission request and its answer, the password prompt, the menus offered once a disk
 * is open, and binding the disk to this phone. Devices come from UsbHost, which plugs, unplugs and
 * answers permission requests; disk contents and user files come from AppDriver.disk, and the bind
 * tests read the user file Android.user back from the disk folder. Each test first clears the
 * cached settings. Two tests drive USBStorageHelper directly: one checks the permission reply
 * intent, and one checks bulk reads against packets queued in
 * UsbHost.ShadowUsbConnection.packetsIn.
 */
package lornedor.fsudisk.fsmediaplayers;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;

import lornedor.device.usb.USBStorageHelper;
import lornedor.fsudisk.fsmediaplayers.util.SettingsUtils;
import lornedor.fsudisk.fsmediaplayers.util.StrUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The list of USB disks and opening one (permission, password, rights, binding). */
@RunWith(RobolectricTestRunner.class)
public class UsbDiskTest {
    /**
     * Row label of the disk that plugDisk simulates; the later checks use it both for listing and
     * for the status suffix a failed open adds.
     */
    private static final String DISK_ROW = "USB设备_1(加密U盘_090C.1000)";

    @Before
    public void setUp() {
        SettingsUtils.ContextSettings.mSettings = null;
    }

    @Test
    public void rootListsMassStorageDevicesAndRefreshes() {
        FSMediaPlayer main = AppDriver.startMain();
        // With no device, a single row offers a refresh.
        assertEquals("[找不到USB设备|点击刷新...]", AppDriver.rows(main).toString());

        UsbDevice ours = UsbHost.plugDisk("034.001", false);
        // Only mass-storage devices are listed: the HID device 034.003 is left out, and ids show
        // as uppercase hex, so 0x1234/0xabcd gives 1234.ABCD.
        UsbHost.plug(UsbHost.device("034.002", 0x1234, 0xabcd, UsbConstants.USB_CLASS_MASS_STORAGE), false);
        UsbHost.plug(UsbHost.device("034.003", 0x090C, 0x2000, UsbConstants.USB_CLASS_HID), false);
        AppDriver.tap(main, 0); // the "." row refreshes
        assertEquals("[" + DISK_ROW + "|, USB设备_2(1234.ABCD)|]", AppDriver.rows(main).toString());

        UsbHost.unplug(ours);
        // After the unplug, refreshing renumbers the rows, so the remaining device becomes
        // USB设备_1.
        fragment(main).onRefresh(); // the swipe's listener
        assertEquals("[USB设备_1(1234.ABCD)|]", AppDriver.rows(main).toString());

        UsbHost.plugDisk("034.001", false);
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File("/storage/usb0")));
        // A media-mounted broadcast refreshes the list in the same way as a tap or a swipe.
        RuntimeEnvironment.getApplication().sendBroadcast(mounted);
        AppDriver.idle();
        assertEquals("[" + DISK_ROW + "|, USB设备_2(1234.ABCD)|]", AppDriver.rows(main).toString());
    }

    @Test
    public void tapAsksPermissionThenOpensTheLunRoot() throws Exception {
        File disk = AppDriver.disk("034.004");
        // Folders 0 and 1 both hold a file, but the opened root lists only folder 1's one.txt.
        AppDriver.write(new File(disk, "0/zero.txt"), new byte[]{0});
        AppDriver.write(new File(disk, "1/one.txt"), new byte[]{1});
        UsbDevice device = UsbHost.plugDisk("034.004", false);
        FSMediaPlayer main = AppDriver.startMain();
        AppDriver.tap(main, 0);
        // Until the answer comes, the only row shows the request as in progress.
        assertEquals("[返回上一层(正在申请权限，请允许访问该USB设备...)|返回上一层]", AppDriver.rows(main).toString());
        UsbHost.answerPermission(device, true);
        // Waits for more than the single status row, which means the disk listing has arrived.
        AppDriver.waitFor(() -> AppDriver.rows(main).size() > 1);
        assertEquals("[..|返回上一层, one.txt|file]", AppDriver.rows(main).toString());

        // Menus for the opened folder and for a file row, given as titles joined by commas.
        assertEquals("新建文件夹,导入文件", AppDriver.titles(AppDriver.folderMenu(main)));
        assertEquals("播放,导出,删除", AppDriver.titles(AppDriver.rowMenu(main, 1)));
    }

    @Test
    public void deniedPermissionSaysSo() throws Exception {
        AppDriver.disk("034.005");
        UsbDevice device = UsbHost.plugDisk("034.005", false);
        FSMediaPlayer main = AppDriver.startMain();
        AppDriver.tap(main, 0);
        UsbHost.answerPermission(device, false);
        AppDriver.idle();
        // A denied request leaves a single row that reports no permission.
        assertEquals("[返回上一层(没有权限访问)|返回上一层]", AppDriver.rows(main).toString());
    }

    /** Targeting current Android: the answer comes through the app's own explicit, mutable intent. */
    @Test
    public void permissionAnswerComesThroughTheAppsOwnIntent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int target = app.getApplicationInfo().targetSdkVersion;
        // Raises the target SDK to 34 and turns on Robolectric's receiver export-flag check, so a
        // receiver registered without those flags would fail here; both are restored in finally.
        app.getApplicationInfo().targetSdkVersion = 34;
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            UsbDevice device = UsbHost.plugDisk("034.009", false);
            USBStorageHelper usb = new USBStorageHelper(app, "lornedor.fsudisk.fsmediaplayer");
            // Without permission, Open fails and sends the request instead.
            assertFalse(usb.Open("034.009"));
            Intent asked = new Intent(UsbHost.PERMISSION_ACTION).setPackage(app.getPackageName());
            // FLAG_NO_CREATE returns only an existing PendingIntent, so a non-null result proves
            // the helper created one for this explicit, package-bound action.
            PendingIntent answer = PendingIntent.getBroadcast(app, 0, asked,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            assertNotNull(answer);
            // It must be mutable, because the reply is sent with a fill-in intent that adds the
            // granted extra.
            assertTrue((shadowOf(answer).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
            UsbHost.plug(device, true);
            // Sends the reply the way the system would, with EXTRA_PERMISSION_GRANTED filled in.
            answer.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            AppDriver.idle();
            // The helper recorded both that an answer came and that it was a grant, so the next
            // Open succeeds.
            assertTrue(usb.FReceivePermission && usb.FGrantedPermission);
            assertTrue(usb.Open("034.009"));
            usb.Destroy();
        } finally {
            app.getApplicationInfo().targetSdkVersion = target;
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    /** A bulk read ends at the device's short or zero-length packet and keeps what came. */
    @Test
    public void bulkReadEndsAtAShortPacket() throws Exception {
        UsbHost.plugDisk("034.010", true);
        USBStorageHelper usb = new USBStorageHelper(RuntimeEnvironment.getApplication(),
                "lornedor.fsudisk.fsmediaplayer");
        assertTrue(usb.Open("034.010"));
        byte[] data = AppDriver.bytes(1000);
        byte[] buf = new byte[1024];
        ArrayDeque<byte[]> packets = UsbHost.ShadowUsbConnection.packetsIn;
        packets.clear();
        // Two packets of 512 and 488 bytes: a full packet and then a short one, which together
        // give the 1000 bytes asked for.
        packets.add(Arrays.copyOfRange(data, 0, 512));
        packets.add(Arrays.copyOfRange(data, 512, 1000));
        assertEquals(1000, usb.BulkTransfer(usb.FileHandle, 0x81, buf, 1000, 100));
        assertArrayEquals(data, Arrays.copyOf(buf, 1000));
        packets.add(new byte[36]);
        // A 36-byte packet with room for 1024 is short, so the read ends at 36.
        assertEquals(36, usb.BulkTransfer(usb.FileHandle, 0x81, buf, 1024, 100));
        packets.add(new byte[0]);
        // A zero-length packet ends the read at once and returns 0, even though 13 bytes were
        // asked for.
        assertEquals(0, usb.BulkTransfer(usb.FileHandle, 0x81, buf, 13, 100));
        usb.Destroy();
    }

    /** The bind list's hex form with crossed ends turns back into its text, whatever the byte count. */
    @Test
    public void hexTextRoundTripsWithCrossedEnds() {
        // Cases of three and four bytes (odd and even) plus non-ASCII text, each converted to hex
        // and back with the same flags.
        for (String text : new String[]{"abc", "abcd", "手机1"}) {
            assertEquals(text, StrUtils.HexToStr(StrUtils.StrToHex(text, false, true), false, true));
        }
    }

    @Test
    public void wrongPasswordAsksForItCancelKeepsItClosedAndTheTypedOneOpens() throws Exception {
        // Two user files: Android with password secret and Administrator with password admin.
        File disk = AppDriver.disk("034.006",
                new String[]{"Android", "Password=secret", "New=1", "Export=1", "Import=1", "Delete=1"},
                new String[]{"Administrator", "Password=admin"});
        // With folder 1 removed, the opened listing later shows folder 0's file.
        AppDriver.delete(new File(disk, "1"));
        AppDriver.write(new File(disk, "0/zero.txt"), new byte[]{0});
        FSMediaPlayer main = AppDriver.openDisk("034.006");
        // Opening without the right password fails with 1105 and raises the password prompt.
        assertEquals("[返回上一层(打开失败1105)|返回上一层]", AppDriver.rows(main).toString());
        AlertDialog ask = lastDialogSaying("请输入密码");
        // Cancelling the prompt leaves the failure row as it was.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertEquals("[返回上一层(打开失败1105)|返回上一层]", AppDriver.rows(main).toString());

        AppDriver.tap(main, 0); // back to the device list, then the device again
        AppDriver.tap(main, 0);
        // A new prompt is a different dialog object, so the check waits until the newest match is
        // not the cancelled one.
        AppDriver.waitFor(() -> lastDialogSaying("请输入密码") != ask);
        AlertDialog again = lastDialogSaying("请输入密码");
        ((EditText) shadowOf(again).getView()).setText("secret");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> AppDriver.rows(main).size() > 1);
        assertEquals("[..|返回上一层, zero.txt|file]", AppDriver.rows(main).toString());
    }

    @Test
    public void bindingAddsThisPhoneOnceAndRefusesWhenFullOfOthers() throws Exception {
        mountExternalStorage();
        // Up to four phones may bind, and the list starts empty.
        File disk = AppDriver.disk("034.008", new String[]{"Android", "Password=123456", "New=1",
                "MaxBindPCCount=4", "BindPCList="});
        AppDriver.write(new File(disk, "1/a.txt"), new byte[]{1});
        File user = new File(disk, "Android.user");
        FSMediaPlayer main = AppDriver.openDisk("034.008");
        assertEquals("[..|返回上一层, a.txt|file]", AppDriver.rows(main).toString());
        // Four places with one now taken leaves three, as the message says.
        String bindOk = "首次在本机运行绑定成功, 剩余绑定手机数量: 3";
        assertNotNull(lastDialogSaying(bindOk));
        String devId = SettingsUtils.mGlobals.GetSettingValue("DevID");
        assertTrue(devId, devId.startsWith("AUTO_"));
        String bound = StrUtils.HexToStr(bindList(user));
        // Entries look like "CPU,MAC,PHONE" separated by ";", so a single entry ending in ",DevID"
        // means only this phone was added.
        assertTrue(bound, bound.endsWith("," + devId) && !bound.contains(";"));

        // Open it again: the phone is found in the list, which stays as it is.
        String userText = read(user);
        AlertDialog first = lastDialogSaying(bindOk);
        // Reopening must leave the user file byte-for-byte unchanged and show no second bind
        // message: the newest match is still the first dialog.
        reopen(main);
        assertEquals("[..|返回上一层, a.txt|file]", AppDriver.rows(main).toString());
        assertEquals(userText, read(user));
        assertEquals(first, lastDialogSaying(bindOk));

        // Every place taken by other phones: the disk is refused.
        String others = StrUtils.StrToHex("CPU1,MAC1,PHONE1;CPU2,MAC2,PHONE2");
        AppDriver.write(user, ("Password=123456\nNew=1\nMaxBindPCCount=2\nBindPCList=" + others + "\n")
                .getBytes(StandardCharsets.UTF_8));
        reopen(main);
        // The refusal shows failure -1001 and the not-bound message, and it leaves the bind list
        // untouched.
        assertEquals("[返回上一层(打开失败-1001)|返回上一层]", AppDriver.rows(main).toString());
        assertNotNull(lastDialogSaying("抱歉，无法在非绑定手机上打开设备！"));
        assertEquals(others, bindList(user));
        AppDriver.tap(main, 0);
        // Back at the device list, the row carries the reason for the failed open.
        assertEquals(DISK_ROW + "(已获取权限，打开失败，非绑定手机)|", AppDriver.rows(main).get(0));
    }

    /** Back to the device list, swipe (which closes the disk) and tap the device again. */
    private static void reopen(FSMediaPlayer main) {
        AppDriver.tap(main, 0);
        fragment(main).onRefresh();
        AppDriver.tap(main, 0);
        // Waits until row 0 no longer carries the in-progress marker, then idles so dialogs and
        // rows settle.
        AppDriver.waitFor(() -> !AppDriver.rows(main).get(0).contains("正在"));
        AppDriver.idle();
    }

    /** GlobalSettings keeps the DevID there; its set-up is redone for this test's storage folder. */
    private static void mountExternalStorage() throws Exception {
        // Marks external storage as mounted and clears bInited, so GlobalSettings sets up again
        // against this test's storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field inited = SettingsUtils.GlobalSettings.class.getDeclaredField("bInited");
        inited.setAccessible(true);
        inited.set(null, false);
    }

    private static FSBrowserFragment fragment(FSMediaPlayer main) {
        return (FSBrowserFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The latest message box or prompt showing this text (a slow open may show a wait box too). */
    private static AlertDialog lastDialogSaying(String text) {
        AlertDialog found = null;
        // Scans every shown dialog and keeps the last match, so the newest box with this text
        // wins; null if none shows it.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                if (message != null && text.equals(message.toString())) {
                    found = (AlertDialog) dialog;
                }
            }
        }
        return found;
    }

    private static String bindList(File user) throws Exception {
        // The greedy leading ".*" picks the last BindPCList line and keeps its hex, so
        // "BindPCList=ABCD\n" gives "ABCD"; with no such line the whole text comes back.
        return read(user).replaceAll("(?s).*BindPCList=([0-9a-fA-F]*).*", "$1");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
