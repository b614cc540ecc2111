/*
 * Robolectric tests that open a disk folder prepared by AppDriver, drive the main FSMediaPlayer
 * screen through taps, popup menus and dialogs, and then check both the rows on screen and the
 * real files left on the disk and in external storage. setUp builds the disk with a 1/docs folder
 * and mounts external storage, whose root serves as the source for imports and the target for
 * exports. Most tests write files first, then open the disk, tap into docs at row 1, act through a
 * menu item or a dialog row, and wait for the result message before asserting on the files. The
 * private helpers work through Robolectric shadows: click calls a popup's listener directly, pick
 * finds a dialog row by its text, and message reads the latest dialog's text.
 */
package lornedor.fsudisk.fsmediaplayers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lornedor.fsudisk.fsshell.FSShellInstance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On an opened disk: browsing, new folder, import, export and delete. */
@RunWith(RobolectricTestRunner.class)
public class DiskFilesTest {
    /**
     * Every test opens the disk under this one name, both when building it with AppDriver.disk and
     * when opening it.
     */
    private static final String DEV = "005.001";
    /**
     * Root of the disk's files on the host; entries under its "1" folder are the rows shown once
     * the disk is opened.
     */
    private File disk;
    /**
     * Root of external storage, used as the local side of import and export.
     */
    private File local;

    @Before
    public void setUp() throws Exception {
        disk = AppDriver.disk(DEV);
        // Row 0 is always "..", so with nothing else at the top level docs is row 1, which is why
        // most tests tap row 1 to enter it.
        new File(disk, "1/docs").mkdirs();
        // The state is set before the directory is read, so the local side used by the import and
        // export dialogs is reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        local = Environment.getExternalStorageDirectory();
    }

    @Test
    public void browsingListsFoldersFirstAndGoesBackToTheFolderRow() throws Exception {
        // The dot-named entries among these are made only to show that hidden names never appear
        // as rows.
        new File(disk, "1/docs/a").mkdirs();
        new File(disk, "1/docs/b").mkdirs();
        new File(disk, "1/.secret").mkdirs();
        new File(disk, "1/zeta").mkdirs();
        AppDriver.write(new File(disk, "1/docs/c.txt"), new byte[]{1});
        AppDriver.write(new File(disk, "1/docs/.h.txt"), new byte[]{1});
        AppDriver.write(new File(disk, "1/a.txt"), new byte[]{1});
        AppDriver.write(new File(disk, "1/.x.txt"), new byte[]{1});
        FSMediaPlayer main = AppDriver.openDisk(DEV);
        // Rows read "name|detail": ".." with its label, folders with an empty detail before they
        // are visited, and files with "file"; docs and zeta come before a.txt, and .secret and
        // .x.txt are left out.
        assertEquals("[..|返回上一层, docs|, zeta|, a.txt|file]", AppDriver.rows(main).toString());

        // Inside docs the same order holds, with folders a and b before c.txt, and .h.txt is
        // hidden.
        AppDriver.tap(main, 1);
        assertEquals("[..|返回上一层, a|, b|, c.txt|file]", AppDriver.rows(main).toString());
        // Going back through row 0 shows a count for the visited folder: 2 folders and 1 file, so
        // the hidden .h.txt is not counted, and the selection returns to docs at row 1.
        AppDriver.tap(main, 0);
        assertEquals("[..|返回上一层, docs|2 个文件夹, 1 个文件, zeta|, a.txt|file]",
                AppDriver.rows(main).toString());
        assertEquals(1, AppDriver.list(main).getSelectedItemPosition());

        // zeta is empty, so only the ".." row is left.
        AppDriver.tap(main, 2);
        assertEquals("[..|返回上一层]", AppDriver.rows(main).toString());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Lets the posted work finish before the rows are read; the top level comes back with its
        // 4 rows and zeta, at row 2, selected.
        AppDriver.idle();
        assertEquals(4, AppDriver.rows(main).size());
        assertEquals(2, AppDriver.list(main).getSelectedItemPosition());
    }

    @Test
    public void newFolderIsMadeInTheCurrentFolder() throws Exception {
        FSMediaPlayer main = AppDriver.openDisk(DEV);
        AppDriver.tap(main, 1);
        // The popup is never shown; click hands the item straight to its listener and then idles.
        click(AppDriver.folderMenu(main), R.id.directory_view_new_folder);
        assertEquals("新建文件夹成功", ShadowToast.getTextOfLatestToast());
        assertEquals("[..|返回上一层, 新建文件夹|]", AppDriver.rows(main).toString());
        assertTrue(new File(disk, "1/docs/新建文件夹").isDirectory());
    }

    @Test
    public void newFolderTakesTheNextFreeNameAndFailsOnAReadOnlyDisk() throws Exception {
        // The folder name is taken and "(1)" is taken by a plain file, so the next free name is
        // "(2)"; a file of that name blocks it just as a folder would.
        new File(disk, "1/docs/新建文件夹").mkdirs();
        AppDriver.write(new File(disk, "1/docs/新建文件夹(1)"), new byte[]{1});
        FSMediaPlayer main = AppDriver.openDisk(DEV);
        AppDriver.tap(main, 1);
        // In a writable folder the folder menu offers exactly these two entries.
        assertEquals("新建文件夹,导入文件", AppDriver.titles(AppDriver.folderMenu(main)));
        click(AppDriver.folderMenu(main), R.id.directory_view_new_folder);
        assertTrue(new File(disk, "1/docs/新建文件夹(2)").isDirectory());

        // The flag is written after the disk was opened and still makes the next creation fail, so
        // it is read again when the folder is made.
        AppDriver.write(new File(disk, "lun.ini"), "ReadOnly1=1\n".getBytes("UTF-8"));
        click(AppDriver.folderMenu(main), R.id.directory_view_new_folder);
        assertEquals("新建文件夹失败", ShadowToast.getTextOfLatestToast());
        // "(3)" would be the next free name, so its absence shows that nothing was created.
        assertFalse(new File(disk, "1/docs/新建文件夹(3)").exists());

        // Two taps on row 0 climb out of docs and then out of the top level; there the folder menu
        // holds only this one entry.
        AppDriver.tap(main, 0);
        AppDriver.tap(main, 0);
        assertEquals("隐私政策", AppDriver.titles(AppDriver.folderMenu(main)));
    }

    @Test
    public void importWritesTheLocalFileOverTheDiskOne() throws Exception {
        // A two-byte file already exists on the disk, so the import has to replace it rather than
        // create it.
        AppDriver.write(new File(disk, "1/docs/in.bin"), new byte[]{9, 9});
        // 200,000 random bytes from seed 7, compared byte for byte after the copy.
        byte[] data = randomBytes(7);
        AppDriver.write(new File(local, "in.bin"), data);
        FSMediaPlayer main = AppDriver.openDisk(DEV);
        AppDriver.tap(main, 1);
        click(AppDriver.folderMenu(main), R.id.directory_view_import);
        // The copy runs in the background, so the test polls until the dialog shows the done
        // message and then idles so the list can refresh.
        pick(latestDialog(), "in.bin");
        AppDriver.waitFor(() -> "文件导入完成".equals(message()));
        AppDriver.idle();
        assertArrayEquals(data, Files.readAllBytes(new File(disk, "1/docs/in.bin").toPath()));
        assertEquals("[..|返回上一层, in.bin|file]", AppDriver.rows(main).toString());
        // The import's ProgressDialog is the last one shown; reduce keeps the last match.
        Dialog progress = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
        // The progress ended at 100 and the dialog was closed.
        assertEquals(100, ((ProgressDialog) progress).getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void importReportsAMissingFileAndACreateOrDeleteFailure() throws Exception {
        // A folder named dir.bin on the disk stops a file of the same name from being created.
        new File(disk, "1/docs/dir.bin").mkdirs();
        AppDriver.write(new File(disk, "1/docs/old.bin"), new byte[]{9});
        AppDriver.write(new File(local, "gone.bin"), new byte[]{1});
        AppDriver.write(new File(local, "dir.bin"), new byte[]{1});
        AppDriver.write(new File(local, "old.bin"), new byte[]{1});
        FSMediaPlayer main = AppDriver.openDisk(DEV);
        AppDriver.tap(main, 1);

        click(AppDriver.folderMenu(main), R.id.directory_view_import);
        // The dialog's list is built before gone.bin is deleted, so its row can still be picked
        // after the file is gone.
        AlertDialog dialog = latestDialog();
        assertTrue(new File(local, "gone.bin").delete());
        pick(dialog, "gone.bin");
        AppDriver.waitFor(() -> "文件不存在或无法访问".equals(message()));

        click(AppDriver.folderMenu(main), R.id.directory_view_import);
        pick(latestDialog(), "dir.bin");
        AppDriver.waitFor(() -> "文件创建失败".equals(message()));
        // The import failed without touching the folder that blocked it.
        assertTrue(new File(disk, "1/docs/dir.bin").isDirectory());

        // With the read-only flag set, the existing old.bin cannot be deleted, so it keeps its
        // single byte 9.
        AppDriver.write(new File(disk, "lun.ini"), "ReadOnly1=1\n".getBytes("UTF-8"));
        click(AppDriver.folderMenu(main), R.id.directory_view_import);
        pick(latestDialog(), "old.bin");
        AppDriver.waitFor(() -> "文件已存在，尝试删除失败".equals(message()));
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(new File(disk, "1/docs/old.bin").toPath()));
    }

    @Test
    public void backKeyCancelsTheImportAndTheListIsRefreshed() throws Exception {
        AppDriver.write(new File(local, "in.bin"), randomBytes(8));
        FSMediaPlayer main = AppDriver.openDisk(DEV);
        AppDriver.tap(main, 1);
        click(AppDriver.folderMenu(main), R.id.directory_view_import);
        // The back press happens while the lock is held, so the cancel arrives before the worker
        // can write anything; once the lock is released the test waits for the list to refresh.
        synchronized (FSShellInstance.getLibFSShellInstance()) { // the worker waits for the disk
            pick(latestDialog(), "in.bin");
            ShadowDialog.getLatestDialog().onBackPressed();
            AppDriver.idle();
        }
        AppDriver.waitFor(() -> AppDriver.rows(main).size() > 1);
        // The cancelled import still leaves in.bin listed.
        assertEquals("[..|返回上一层, in.bin|file]", AppDriver.rows(main).toString());
        // The file was created but stayed empty, since no data was copied before the cancel.
        assertEquals(0, new File(disk, "1/docs/in.bin").length());
    }

    @Test
    public void exportCopiesTheDiskFileIntoTheChosenFolder() throws Exception {
        byte[] data = randomBytes(5);
        AppDriver.write(new File(disk, "1/docs/a.bin"), data);
        // A two-byte local file of the same name already exists, so the export has to overwrite
        // it.
        AppDriver.write(new File(local, "out/a.bin"), new byte[]{9, 9});
        FSMediaPlayer main = AppDriver.openDisk(DEV);
        AppDriver.tap(main, 1);
        click(AppDriver.rowMenu(main, 1), R.id.directory_view_export);
        AlertDialog dialog = latestDialog();
        // Picking "out" enters that folder, and the positive button then confirms it as the
        // target.
        pick(dialog, "out");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> "文件导出完成".equals(message()));
        assertArrayEquals(data, Files.readAllBytes(new File(local, "out/a.bin").toPath()));
    }

    @Test
    public void exportReportsAMissingFolderAndASameNamedFolder() throws Exception {
        AppDriver.write(new File(disk, "1/docs/a.bin"), new byte[]{1});
        // "gone" is listed in the dialog and then deleted before confirming; the folder out/a.bin
        // blocks writing a file of that name.
        new File(local, "gone").mkdirs();
        new File(local, "out/a.bin").mkdirs();
        FSMediaPlayer main = AppDriver.openDisk(DEV);
        AppDriver.tap(main, 1);

        click(AppDriver.rowMenu(main, 1), R.id.directory_view_export);
        AlertDialog dialog = latestDialog();
        pick(dialog, "gone");
        // Deleted after the pick but before the confirm, so the chosen path no longer exists.
        assertTrue(new File(local, "gone").delete());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> "路径不存在或无法访问".equals(message()));

        click(AppDriver.rowMenu(main, 1), R.id.directory_view_export);
        dialog = latestDialog();
        pick(dialog, "out");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> "本地已存在同名文件且没权限访问".equals(message()));
        // The folder that blocked the export is left as it was.
        assertTrue(new File(local, "out/a.bin").isDirectory());
    }

    @Test
    public void deleteRemovesTheFileOnceConfirmed() throws Exception {
        AppDriver.write(new File(disk, "1/docs/a.bin"), new byte[]{1});
        AppDriver.write(new File(disk, "1/docs/b.bin"), new byte[]{2});
        FSMediaPlayer main = AppDriver.openDisk(DEV);
        AppDriver.tap(main, 1);
        // Row 1 is a.bin and row 2 is b.bin.
        AlertDialog menu = longPress(main, 2);
        // clickItem finds the item's index by its title and clicks it in the list dialog.
        clickItem(menu, "删除");
        AlertDialog confirm = latestDialog();
        assertEquals("确定删除文件 b.bin？", shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertFalse(new File(disk, "1/docs/b.bin").exists());
        // After the confirm only a.bin is left in the list.
        assertEquals("[..|返回上一层, a.bin|file]", AppDriver.rows(main).toString());
    }

    @Test
    public void onlyFileRowsHaveAMenuAndCancelKeepsTheFile() throws Exception {
        // Row 1 is the empty folder and row 2 is the file.
        new File(disk, "1/docs/empty").mkdirs();
        AppDriver.write(new File(disk, "1/docs/a.mp3"), new byte[]{1});
        FSMediaPlayer main = AppDriver.openDisk(DEV);
        AppDriver.tap(main, 1);
        // For a file row, the popup menu and the long-press dialog offer the same three entries.
        assertEquals("播放,导出,删除", AppDriver.titles(AppDriver.rowMenu(main, 2)));
        assertEquals("播放,导出,删除", titles(longPress(main, 2)));

        ListView list = AppDriver.list(main);
        // The folder row's more button is gone.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.item_more).getVisibility());
        // The latest dialog before and after the long press is the same object, so a folder row
        // opens no menu.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.getChildAt(1).performLongClick();
        AppDriver.idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        click(AppDriver.rowMenu(main, 2), R.id.directory_view_delete);
        // The negative button closes the confirm, so the file stays and the list is unchanged.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue(new File(disk, "1/docs/a.mp3").exists());
        assertEquals("[..|返回上一层, empty|, a.mp3|file]", AppDriver.rows(main).toString());
    }

    @Test
    public void withoutRightsTheMenusLeaveOutNewImportExportAndDelete() throws Exception {
        // Replaces the disk built in setUp with one whose settings turn the New, Export, Import
        // and Delete entries off.
        disk = AppDriver.disk(DEV, new String[]{"Android", "Password=123456", "New=0", "Export=0",
                "Import=0", "Delete=0", "MaxBindPCCount=0"});
        // The file sits at the top level, so it is row 1 without entering docs.
        AppDriver.write(new File(disk, "1/a.mp3"), new byte[]{1});
        FSMediaPlayer main = AppDriver.openDisk(DEV);
        // An empty string means the folder menu has no items at all.
        assertEquals("", AppDriver.titles(AppDriver.folderMenu(main)));
        assertEquals("播放", AppDriver.titles(AppDriver.rowMenu(main, 1)));
        assertEquals("播放", titles(longPress(main, 1)));
    }

    /**
     * Returns 200,000 bytes from a Random seeded with the given value, so each seed gives the same
     * content on every run.
     */
    private static byte[] randomBytes(long seed) {
        byte[] data = new byte[200_000];
        new Random(seed).nextBytes(data);
        return data;
    }

    /** Long-presses a row on the screen; the context menu shows as a list dialog. */
    private static AlertDialog longPress(FSMediaPlayer main, int row) {
        // getChildAt counts visible children, which match row positions only while the list is not
        // scrolled.
        AppDriver.list(main).getChildAt(row).performLongClick();
        AppDriver.idle();
        return latestDialog();
    }

    private static String titles(AlertDialog menu) {
        // The list dialog's adapter holds the item titles, which are joined with commas for
        // comparison with a single string.
        Adapter items = shadowOf(menu).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return String.join(",", titles);
    }

    private static void click(PopupMenu menu, int id) {
        // Calls the listener with the item found by its id, then idles so the work the item posts
        // is run.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        AppDriver.idle();
    }

    private static void clickItem(AlertDialog menu, String title) {
        shadowOf(menu).clickOnItem(List.of(titles(menu).split(",")).indexOf(title));
        AppDriver.idle();
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the row with this name in a BrowserFileDialog ("/", "..", folders, files). */
    private static void pick(AlertDialog dialog, String name) {
        // Child 1 of the dialog's view is taken as the ListView; a fresh row view is built for
        // each position so its text1 can be read.
        ListView list = (ListView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
                // Clicks the first row whose text matches; when none matches, an AssertionError
                // names the missing entry.
                list.performItemClick(row, i, 0);
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static String message() {
        // String.valueOf turns a null message into "null", so the waitFor checks simply keep
        // polling instead of throwing.
        return String.valueOf(shadowOf(latestDialog()).getMessage());
    }
}
