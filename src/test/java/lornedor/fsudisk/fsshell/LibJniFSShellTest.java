/*
 * Exercises LibJniFSShell against a disk folder that AppDriver.disk makes for device "008.015".
 * Each result is checked through the library and on the host file system, where a path "1:/x" is
 * the file 1/x under that folder. Before each test the disk is opened with KEY twice: the first
 * value must be refused with 1105, which SFGetLastError repeats, and the second opens it. After
 * each test the disk is closed. fileRoundTrip follows one file and one folder from creation to
 * deletion; javaSideRules pins down index clamping, end-of-file results and list handling.
 */
package lornedor.fsudisk.fsshell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lornedor.fsudisk.fsmediaplayers.AppDriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibJniFSShellTest {
    /**
     * busnum 8 and devnum 15 are the 008.015 of the disk folder in decimal, and LUN records later
     * report them as the path "8.15".
     */
    private static final String KEY = "008.015=7;busnum=8;devnum=15";
    private final LibJniFSShell lib = LibJniFSShell.getInstance();
    private File disk;

    @Before
    public void openDisk() throws Exception {
        disk = AppDriver.disk("008.015");
        assertEquals(1105, lib.SFOpenDisk4(KEY, "Android", "654321"));
        assertEquals(1105, lib.SFGetLastError());
        assertEquals(0, lib.SFOpenDisk4(KEY, "Android", "123456"));
    }

    @After
    public void closeDisk() {
        lib.SFCloseDisk();
    }

    /** A file's whole life on the disk, as the app's browser, import, export and players use it. */
    @Test
    public void fileRoundTrip() throws Exception {
        assertFalse(lib.SFGetVersion().isEmpty());
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            // Adding i / 256 stops the pattern repeating every 256 bytes. Byte 0 is 0, but byte
            // 256 is (1792 + 1) mod 256 = 1, so a read from the wrong block shows.
            data[i] = (byte) (i * 7 + i / 256);
        }
        int fd = LibJniFSShell.SFCreate("1:/a.bin");
        assertTrue(fd > 0);
        assertEquals(4096, lib.SFWrite(fd, Arrays.copyOfRange(data, 0, 4096)));
        // The overload with a length writes that many bytes; 4096 + 4096 + 1808 makes 10000.
        assertEquals(4096, lib.SFWrite(fd, Arrays.copyOfRange(data, 4096, 8192), 4096));
        assertEquals(1808, lib.SFWrite(fd, Arrays.copyOfRange(data, 8192, 10000)));
        assertEquals(10000, lib.SFGetFileSize(fd));
        // Origins are as in lseek: 0 counts from the start, 1 from the current position and 2 from
        // the end. After the 100-byte read, 0 from the current position is 5100, and -10 from the
        // end is 9990.
        assertEquals(5000, lib.SFSeek(fd, 5000, 0));
        byte[] buf = new byte[100];
        assertEquals(100, lib.SFRead(fd, buf));
        assertArrayEquals(Arrays.copyOfRange(data, 5000, 5100), buf);
        assertEquals(5100, lib.SFSeek(fd, 0, 1));
        assertEquals(9990L, lib.SFSeek(fd, -10L, 2));
        // Asking for 50 bytes at 9990 yields only the 10 bytes left before the end.
        assertEquals(10, lib.SFRead(fd, buf, 50));
        assertArrayEquals(Arrays.copyOfRange(data, 9990, 10000), Arrays.copyOf(buf, 10));
        assertEquals(0, lib.SFSetFileSize(fd, 4000));
        assertEquals(4000, lib.SFGetFileSize(fd));
        assertTrue(LibJniFSShell.SFClose(fd));
        assertArrayEquals(Arrays.copyOf(data, 4000), Files.readAllBytes(new File(disk, "1/a.bin").toPath()));
        assertEquals(4000, lib.SFGetFileSize("1:/a.bin"));

        assertEquals(0, LibJniFSShell.SFNewDir("1:/d"));
        assertTrue(new File(disk, "1/d").isDirectory());
        ArrayList<String> files = new ArrayList<>();
        // Each entry is "type=name", with 0 for a folder and 1 for a file. Sorting removes any
        // dependence on the order of the listing.
        assertEquals(2, lib.GetFileList("1:/", files));
        Collections.sort(files);
        assertEquals("[0=d, 1=a.bin]", files.toString());
        assertTrue(lib.SFFileExists("1:/a.bin"));
        assertFalse(lib.SFDirectoryExists("1:/a.bin"));
        assertTrue(lib.SFDirectoryExists("1:/d"));
        assertFalse(lib.SFFileExists("1:/d"));
        assertEquals(0, LibJniFSShell.SFRemoveDir("1:/d"));
        assertTrue(LibJniFSShell.SFDelete("1:/a.bin"));
        assertEquals("[]", Arrays.toString(new File(disk, "1").list()));

        long total = lib.SFGetTotalCapacity("Android");
        long free = lib.SFGetFreeCapacity("Android");
        assertTrue(total > 0 && free > 0 && free <= total);

        // Properties are stored per user in the disk's <user>.user file as name=value lines.
        assertEquals(0, lib.SFUserSetProp(KEY, "Android", "BindPCList", "41,42"));
        assertEquals("41,42", lib.SFUserGetProp(KEY, "Android", "BindPCList"));
        assertTrue(new String(Files.readAllBytes(new File(disk, "Android.user").toPath()),
                StandardCharsets.UTF_8).contains("\nBindPCList=41,42\n"));
        assertEquals("1", lib.SFUserGetPolicy(KEY, "Android", "Delete"));

        assertTrue(lib.SFCloseDisk());
        assertEquals(-1, LibJniFSShell.SFOpen("1:/x"));
        assertEquals(19, lib.SFGetLastError()); // ENODEV: no disk open
    }

    /** The rules LibJniFSShell's own Java code adds on top of the native calls. */
    @Test
    public void javaSideRules() throws Exception {
        // Time index clamping: <0 is the create slot, >=3 the access slot; negative times become 0.
        File file = new File(disk, "1/t.bin");
        int fd = LibJniFSShell.SFCreate("1:/t.bin");
        // Taken before any time is set, to show that the access-time write leaves the modification
        // time alone.
        FileTime modified = Files.getLastModifiedTime(file.toPath());
        // Index 5 falls on the access slot, so the access time becomes 2000000 ms.
        assertTrue(lib.SFSetFileTime(fd, 5, 2000000L));
        BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        assertEquals(2000000L, attrs.lastAccessTime().toMillis());
        assertEquals(modified, attrs.lastModifiedTime());
        assertTrue(lib.SFSetFileTime(fd, 1, -5L));
        attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        assertEquals(0L, attrs.lastModifiedTime().toMillis());
        assertEquals(2000000L, attrs.lastAccessTime().toMillis());
        // Index 9 reads the access slot back, and -4 reads the create slot, which on this host is
        // the inode change time.
        assertEquals(2000000L, lib.SFGetFileTime(fd, 9));
        assertEquals(0L, lib.SFGetFileTime(fd, 1));
        FileTime changed = (FileTime) Files.getAttribute(file.toPath(), "unix:ctime");
        assertEquals(changed.toMillis(), lib.SFGetFileTime(fd, -4));

        // A read of 0 bytes at the end of the file is reported as -1 by both overloads.
        assertEquals(-1, lib.SFRead(fd, new byte[8]));
        assertEquals(-1, lib.SFRead(fd, new byte[8], 8));
        // A zero-length request gives 0, so -1 stays reserved for asking at the end.
        assertEquals(0, lib.SFRead(fd, new byte[8], 0));
        LibJniFSShell.SFClose(fd);

        // A missing path has attribute -1: neither a file nor a folder.
        assertEquals(-1, lib.SFGetAttr("1:/missing"));
        assertFalse(lib.SFFileExists("1:/missing"));
        assertFalse(lib.SFDirectoryExists("1:/missing"));

        // GetFileList counts what the caller's list held already.
        ArrayList<String> files = new ArrayList<>(Collections.singletonList("0=old"));
        // The earlier "0=old" plus t.bin makes 2, so the result is the list's final size, not the
        // number of entries added.
        assertEquals(2, lib.GetFileList("1:/", files));
        assertEquals("[0=old, 1=t.bin]", files.toString());

        // One record per LUN folder, ended by the type-0 record.
        assertTrue(new File(disk, "0").mkdir() && new File(disk, "3").mkdir());
        LibJniFSShell.TFSLUNInfo[] luns = lib.SFDiskGetLUNInfoList(KEY);
        assertEquals(3, luns.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(new int[]{0, 1, 3}[i], luns[i].m_DevLUN);
            assertEquals(1, luns[i].m_Type);
            assertEquals("8.15", luns[i].m_Path);
            assertTrue(luns[i].m_Size > 0);
            assertEquals(0, luns[i].m_PermReadOnly + luns[i].m_TempReadOnly);
        }

        // Read-only flags: without the caller's -1 entry one is added; entries after a -1 are dropped.
        assertTrue(lib.SFDiskSetLUNReadOnly(KEY, new LibJniFSShell.TFSLUNReadOnlyInfo[]{ro(1, 1)}, false));
        assertTrue(lib.SFDiskSetLUNReadOnly(KEY,
                new LibJniFSShell.TFSLUNReadOnlyInfo[]{ro(3, 1), ro(-1, 0), ro(0, 1)}, true));
        assertFalse(lib.SFDiskSetLUNReadOnly(KEY, new LibJniFSShell.TFSLUNReadOnlyInfo[0], true));
        List<String> flags = new ArrayList<>();
        for (LibJniFSShell.TFSLUNInfo lun : lib.SFDiskGetLUNInfoList(KEY)) {
            flags.add(lun.m_DevLUN + ":" + lun.m_PermReadOnly + lun.m_TempReadOnly);
        }
        // false sets the permanent flag and true the temporary one: LUN 1 ends as 10 and LUN 3 as
        // 01. ro(0, 1) comes after the -1 entry, so LUN 0 stays at 00, and the empty array is
        // refused.
        assertEquals("[0:00, 1:10, 3:01]", flags.toString());
        // Eight entries, one for each LUN there can be, need no -1 entry.
        LibJniFSShell.TFSLUNReadOnlyInfo[] all = new LibJniFSShell.TFSLUNReadOnlyInfo[8];
        for (int i = 0; i < all.length; i++) {
            all[i] = ro(i, i == 0 ? 1 : 0);
        }
        // LUNs 0 to 7 each get an entry, and only LUN 0 is made temporarily read-only.
        assertTrue(lib.SFDiskSetLUNReadOnly(KEY, all, true));
        assertEquals(1, lib.SFDiskGetLUNInfoList(KEY)[0].m_TempReadOnly);

        // With no LUN folder the first record is the type-0 one: no list.
        for (String lun : new String[]{"0", "1", "3"}) {
            AppDriver.delete(new File(disk, lun));
        }
        // With only the type-0 record left, the library returns null, not an empty array.
        assertNull(lib.SFDiskGetLUNInfoList(KEY));
    }

    private LibJniFSShell.TFSLUNReadOnlyInfo ro(int lun, int readOnly) {
        // TFSLUNReadOnlyInfo is an inner class, so each one is created through the library
        // instance.
        LibJniFSShell.TFSLUNReadOnlyInfo info = lib.new TFSLUNReadOnlyInfo();
        info.m_DevLUN = lun;
        info.m_ReadOnly = readOnly;
        return info;
    }
}
