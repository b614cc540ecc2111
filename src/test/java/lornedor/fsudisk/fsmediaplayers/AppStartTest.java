package lornedor.fsudisk.fsmediaplayers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void openedDiskListsItsRoot() throws Exception {
        java.io.File disk = AppDriver.disk("002.003");
        new java.io.File(disk, "1/音乐").mkdirs();
        AppDriver.write(new java.io.File(disk, "1/a.txt"), new byte[]{1});
        FSMediaPlayer main = AppDriver.openDisk("002.003");
        assertEquals("[..|返回上一层, 音乐|, a.txt|file]", AppDriver.rows(main).toString());
    }
}
