/*
 * Drives the music feature end to end under Robolectric: songs on a simulated disk are opened from
 * the main screen, each opened file joins the music screen's song list, a service built from the
 * app's PLAY intent plays it, and the local HTTP server that feeds the player is probed over a
 * real socket. MusicPlayerService keeps its play state in static fields and the song list is a
 * singleton, so setUp resets both and tearDown destroys the service and waits for the server to
 * stop. A UI click only makes the app start a service intent. deliver() then checks that intent's
 * command and passes it to the running service, so clicks and deliveries must come in pairs. get()
 * parses the raw reply so tests can check status, headers and body of byte-range requests.
 */
package lornedor.fsudisk.fsmediaplayers;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lornedor.fsudisk.fsmediaplayers.HttpLocalServer.HttpLocalServer;
import lornedor.fsudisk.fsmediaplayers.musicplayer.MusicPlayerActivity;
import lornedor.fsudisk.fsmediaplayers.musicplayer.MusicPlayerService;
import lornedor.fsudisk.fsmediaplayers.musicplayer.MusicPlayerSongList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Songs from the disk, the service playing them through HttpLocalServer, the mini panel. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
    /**
     * Device id shared by AppDriver.disk, which lays out the disk folders, and AppDriver.openDisk,
     * which opens that device on the main screen.
     */
    private static final String DEV = "006.010";
    /**
     * 150000 bytes, large enough that the range requests below hit offsets well inside and at the
     * end of the file.
     */
    private final byte[] song = AppDriver.bytes(150000);
    private File disk;
    /**
     * Set by startService; it stays null in any test that never starts the service, and tearDown
     * then skips the shutdown.
     */
    private ServiceController<MusicPlayerService> service;

    @Before
    public void setUp() throws Exception {
        // Clears the song-list singleton so songs added in an earlier test cannot appear in this
        // test's list.
        Field list = MusicPlayerSongList.class.getDeclaredField("sInstance");
        list.setAccessible(true);
        list.set(null, null);
        MusicPlayerService.playstate = MusicPlayerService.STOP;
        MusicPlayerService.playinfo = null;
        MusicPlayerService.position = 0;
        MusicPlayerService.playmode = 0;
        // Every data source reports a 10000 ms duration, which is where the seek bar's maximum of
        // 10 checked later comes from.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        disk = AppDriver.disk(DEV);
        // b.mp3 carries the large payload that the server tests compare against; a.mp3 is only
        // three bytes.
        AppDriver.write(new File(disk, "1/b.mp3"), song);
        AppDriver.write(new File(disk, "1/a.mp3"), new byte[]{1, 2, 3});
    }

    @After
    public void tearDown() {
        // Waiting for the server to report it has stopped means the next test's startService
        // begins with no server left running.
        if (service != null) {
            service.destroy();
            AppDriver.waitFor(() -> !HttpLocalServer.getInstance().getIsRunningServer());
        }
    }

    @Test
    public void tappedSongsAreListedAndPlayedFromTheDisk() throws Exception {
        FSMediaPlayer main = AppDriver.openDisk(DEV);
        // Each opened file is appended to the list: b first gives [b], then a gives [b, a], and
        // opening b again adds no duplicate.
        assertEquals("[b]", titles(open(main, "b.mp3")));
        assertEquals("[b, a]", titles(open(main, "a.mp3")));
        MusicPlayerActivity player = open(main, "b.mp3");
        assertEquals("[b, a]", titles(player));
        // Lets the ListView lay out its rows, so getChildCount reflects what is on screen.
        AppDriver.idle();
        assertEquals("song rows on the screen", 2, ((ListView) player.findViewById(R.id.musicList)).getChildCount());

        // The tap makes the app start a PLAY intent; deliver checks it, and because service is
        // still null it only returns the intent for startService to build with.
        tapSong(player, 0);
        startService(deliver(MusicPlayerService.PLAY));
        // The player's data source must be the local server's URL for the disk path "1:/b.mp3",
        // not the file itself.
        String url = HttpLocalServer.getInstance().getLocalURL("1:/b.mp3");
        assertEquals(DataSource.toDataSource(url), shadowOf(mediaPlayer()).getDataSource());
        assertTrue(mediaPlayer().isPlaying());

        // Even without a Range header the server answers 206 and sends the whole 150000-byte file.
        Response whole = get(url, null);
        assertEquals("HTTP/1.1 206 Partial Content", whole.status);
        assertArrayEquals(song, whole.body);
    }

    @Test
    public void serverAnswersByteRanges() throws Exception {
        AppDriver.openDisk(DEV);
        // Adds the song directly to the list and starts the service with a hand-built PLAY intent,
        // skipping the UI.
        MusicPlayerSongList.getInstance().AddPath("1:/b.mp3");
        Intent play = new Intent(RuntimeEnvironment.getApplication(), MusicPlayerService.class);
        startService(play.putExtra(MusicPlayerService.PLAYSTATE, MusicPlayerService.PLAY));
        String url = HttpLocalServer.getInstance().getLocalURL("1:/b.mp3");

        // Ranges are inclusive: 10-19 is 10 bytes, song[10] through song[19], out of a total of
        // 150000.
        Response part = get(url, "bytes=10-19");
        assertEquals("HTTP/1.1 206 Partial Content", part.status);
        assertTrue(part.headers, part.headers.contains("Content-Range: bytes 10-19/150000\r\n"));
        assertTrue(part.headers, part.headers.contains("Content-Length: 10\r\n"));
        assertArrayEquals(Arrays.copyOfRange(song, 10, 20), part.body);

        // An open end runs to the last byte: 70000-149999, which is 80000 bytes.
        Response tail = get(url, "bytes=70000-");
        assertTrue(tail.headers, tail.headers.contains("Content-Range: bytes 70000-149999/150000\r\n"));
        assertArrayEquals(Arrays.copyOfRange(song, 70000, song.length), tail.body);

        // An end past the file is clamped to 149999, so only 10 bytes come back.
        Response clamped = get(url, "bytes=149990-200000");
        assertTrue(clamped.headers, clamped.headers.contains("Content-Range: bytes 149990-149999/150000\r\n"));
        assertArrayEquals(Arrays.copyOfRange(song, 149990, song.length), clamped.body);

        // A start equal to the length (150000) or beyond it cannot be served and gets 416.
        assertEquals("HTTP/1.1 416 Requested Range Not Satisfiable", get(url, "bytes=150000-").status);
        assertEquals("HTTP/1.1 416 Requested Range Not Satisfiable", get(url, "bytes=150001-150002").status);
    }

    @Test
    public void miniPanelControlsTheService() throws Exception {
        FSMediaPlayer main = AppDriver.openDisk(DEV);
        // a is opened first, so the list is [a, b] and row 1 is b, the last song.
        open(main, "a.mp3");
        MusicPlayerActivity player = open(main, "b.mp3");
        tapSong(player, 1);
        startService(deliver(MusicPlayerService.PLAY));
        AppDriver.idle();
        assertPanel(player, "b", R.drawable.mini_pausebtn_xml);
        // 10000 ms divided by 1000 gives a maximum of 10 seconds.
        assertEquals(10, ((SeekBar) player.findViewById(R.id.playSeekBar)).getMax());
        assertEquals("b", notificationText());

        player.findViewById(R.id.pausebtn).performClick();
        // The click only starts a PAUSE intent; nothing changes in the player until deliver hands
        // it over.
        deliver(MusicPlayerService.PAUSE);
        assertFalse(mediaPlayer().isPlaying());
        // While paused, the button shows the play picture; while playing, it shows the pause
        // picture.
        assertPanel(player, "b", R.drawable.ic_play_circle_normal_o);
        player.findViewById(R.id.pausebtn).performClick();
        deliver(MusicPlayerService.REPLAY);
        assertTrue(mediaPlayer().isPlaying());
        assertPanel(player, "b", R.drawable.mini_pausebtn_xml);

        // Next from the last song wraps to the first, previous from the first to the last.
        player.findViewById(R.id.nextbtn).performClick();
        deliver(MusicPlayerService.NEXT);
        assertPanel(player, "a", R.drawable.mini_pausebtn_xml);
        assertEquals("a", notificationText());
        assertEquals(DataSource.toDataSource(HttpLocalServer.getInstance().getLocalURL("1:/a.mp3")),
                shadowOf(mediaPlayer()).getDataSource());
        player.findViewById(R.id.prevbtn).performClick();
        deliver(MusicPlayerService.PREV);
        assertPanel(player, "b", R.drawable.mini_pausebtn_xml);

        SeekBar bar = player.findViewById(R.id.playSeekBar);
        // Drives the seek bar's own listener, as a finger drag would, so the activity sends SEEK
        // on release.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(4);
        drag.onStopTrackingTouch(bar);
        deliver(MusicPlayerService.SEEK);
        // Progress 4 means 4 s, so the position must be at least 4000 ms; ">=" allows for playback
        // moving on after the seek.
        assertTrue(String.valueOf(mediaPlayer().getCurrentPosition()),
                mediaPlayer().getCurrentPosition() >= 4000);

        // With the main screen marked inactive, the top button must finish the player and start
        // the main screen.
        FSMediaPlayer.isActive = false;
        player.findViewById(R.id.topButton).performClick();
        assertTrue(player.isFinishing());
        assertEquals(FSMediaPlayer.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    /** Taps the disk row with this name; the started music screen as the system would open it. */
    private MusicPlayerActivity open(FSMediaPlayer main, String name) {
        // Takes the intent the tap started, checks that it targets the music screen, and builds
        // the activity from that same intent.
        AppDriver.tap(main, AppDriver.row(main, name));
        Intent started = AppDriver.nextStarted();
        assertEquals(MusicPlayerActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MusicPlayerActivity.class, started).setup().get();
    }

    private static List<String> songRows(MusicPlayerActivity player) {
        ListView list = player.findViewById(R.id.musicList);
        List<String> titles = new ArrayList<>();
        // Builds each row through the adapter instead of reading laid-out children, so rows count
        // even before layout.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.line1))
                    .getText().toString());
        }
        return titles;
    }

    private static String titles(MusicPlayerActivity player) {
        return songRows(player).toString();
    }

    private static void tapSong(MusicPlayerActivity player, int row) {
        ListView list = player.findViewById(R.id.musicList);
        // Clicks with a freshly built row view, position row and id 0, which is the same call the
        // ListView makes on a real tap.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
    }

    /** Builds the service as the system would, once its server thread has bound its socket. */
    private void startService(Intent intent) {
        // create() starts the server thread; startCommand must wait until the server is no longer
        // paused, or the URL the player gets would not yet answer.
        service = Robolectric.buildService(MusicPlayerService.class, intent).create();
        AppDriver.waitFor(() -> !HttpLocalServer.getInstance().getHasPausedServer());
        service.startCommand(0, 1);
        AppDriver.idle();
    }

    /** The service intent the app started last, checked for its command and handed to a running service. */
    private Intent deliver(int command) {
        // Consumes the next started service intent, so each call checks exactly one command.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MusicPlayerService.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes an intent without a PLAYSTATE extra fail the check.
        assertEquals(command, intent.getIntExtra(MusicPlayerService.PLAYSTATE, -1));
        if (service != null) {
            // startId 2 follows the 1 used by startService; the command goes straight to the live
            // instance.
            service.get().onStartCommand(intent, 0, 2);
            AppDriver.idle();
        }
        return intent;
    }

    private MediaPlayer mediaPlayer() throws Exception {
        // Reads the service's private player by reflection, so the checks see the exact instance
        // it plays with.
        Field field = MusicPlayerService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service.get());
    }

    private String notificationText() {
        // Text of the last foreground notification, which the service updates with the current
        // song's title.
        Notification notice = shadowOf(service.get()).getLastForegroundNotification();
        return notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void assertPanel(MusicPlayerActivity player, String title, int picture) {
        // Idling first lets posted UI updates land before the title and the button picture are
        // read.
        AppDriver.idle();
        assertEquals(title, ((TextView) player.findViewById(R.id.currSongTextView)).getText().toString());
        // Compares the resource id that the pause button's background was created from.
        assertEquals(picture, shadowOf(player.findViewById(R.id.pausebtn).getBackground()).getCreatedFromResId());
    }

    private static final class Response {
        String status;
        String headers;
        byte[] body;
    }

    /** One GET over a real socket, read until the server closes the connection. */
    private static Response get(String url, String range) throws Exception {
        java.net.URL u = new java.net.URL(url);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try (Socket socket = new Socket(u.getHost(), u.getPort())) {
            // A 10 s read timeout makes a silent server fail the test instead of hanging it.
            socket.setSoTimeout(10000);
            String request = "GET " + u.getPath() + " HTTP/1.1\r\nHost: " + u.getHost() + "\r\n"
                    + (range == null ? "" : "Range: " + range + "\r\n") + "\r\n";
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[8192];
            // Reads until end of stream, because the reply's length is known only when the server
            // closes the connection.
            for (int n; (n = in.read(buf)) != -1; ) {
                all.write(buf, 0, n);
            }
        }
        byte[] bytes = all.toByteArray();
        // ISO-8859-1 maps each byte to exactly one char, so an index found in text is also the
        // byte offset in bytes.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        Response response = new Response();
        // Headers keep their last CRLF, so a contains check on "...\r\n" also matches the final
        // header; with no blank line the whole text counts as headers and the body is empty.
        response.headers = end < 0 ? text : text.substring(0, end + 2);
        response.status = text.substring(0, text.indexOf("\r\n"));
        // The body starts after the four bytes of the CRLF CRLF separator.
        response.body = end < 0 ? new byte[0] : Arrays.copyOfRange(bytes, end + 4, bytes.length);
        return response;
    }
}
