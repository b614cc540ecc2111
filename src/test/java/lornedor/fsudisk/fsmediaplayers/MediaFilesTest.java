/*
 * Robolectric tests that open a disk, tap videos, pictures and other files, and follow each into
 * the video player or image viewer screen; one test also queries the local HTTP server that
 * streams disk files. setUp makes every ShadowMediaPlayer report a 60000 ms duration and records
 * each new player in players, and the tests treat the newest entry as the one the screen is using.
 * Video tests drive the lifecycle by hand: surface fires the surface callbacks, then showSize sets
 * the shadow's video size and calls the size listener, after which the player must be playing. get
 * and body open a connection with an optional Range header and read the whole response.
 */
package lornedor.fsudisk.fsmediaplayers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lornedor.fsudisk.fsmediaplayers.HttpLocalServer.HttpLocalServer2;
import lornedor.fsudisk.fsmediaplayers.imageviewer.ImageViewerActivity;
import lornedor.fsudisk.fsmediaplayers.videoplayer.VideoPlayerActivity;
import lornedor.fsudisk.fsmediaplayers.videoplayer.VideoPlayerPhoneActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Videos, pictures and other files tapped on an opened disk, and the Vitamio core. */
@RunWith(RobolectricTestRunner.class)
public class MediaFilesTest {
    /**
     * Every test opens the disk under this one name.
     */
    private static final String DISK = "007.011";
    /**
     * Filled in creation order by the create listener, so the last entry is the most recently
     * created player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private File disk;

    @Before
    public void setUp() throws Exception {
        disk = AppDriver.disk(DISK);
        // MediaInfo takes a duration and a preparation delay: 60000 ms long, prepared with no
        // delay, whatever the data source.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void tappedVideoStreamsFromTheDiskAndPlays() throws Exception {
        // The bytes written to the disk, compared later with what the local server returns for the
        // player's URL.
        byte[] data = AppDriver.bytes(5000);
        AppDriver.write(new File(disk, "1/影片 a.mp4"), data);
        FSMediaPlayer main = AppDriver.openDisk(DISK);
        AppDriver.tap(main, AppDriver.row(main, "影片 a.mp4"));
        Intent intent = AppDriver.nextStarted();
        assertEquals(VideoPlayerPhoneActivity.class.getName(), intent.getComponent().getClassName());
        // The expected path is the UTF-8 percent-encoding of the name, with the space as %20,
        // under the "1" folder.
        playsAndControls(Robolectric.buildActivity(VideoPlayerPhoneActivity.class, intent),
                "/1/%E5%BD%B1%E7%89%87%20a.mp4", data, "影片 a.mp4");
    }

    @Test
    public void vitamioCorePlaysTheSameWay() throws Exception {
        byte[] data = AppDriver.bytes(3000);
        AppDriver.write(new File(disk, "1/clip.avi"), data);
        FSMediaPlayer main = AppDriver.openDisk(DISK);
        // Starts the other player screen directly with a "1:/" location and a title, which the
        // player turns into the URL path "/1/clip.avi".
        VideoPlayerActivity.start(main, "1:/clip.avi", "clip");
        Intent intent = AppDriver.nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        playsAndControls(Robolectric.buildActivity(VideoPlayerActivity.class, intent),
                "/1/clip.avi", data, "clip");
    }

    @Test
    public void localServerAnswersRangesWithExactlyThoseBytes() throws Exception {
        byte[] data = AppDriver.bytes(1000);
        AppDriver.write(new File(disk, "1/片 段.mp4"), data);
        AppDriver.openDisk(DISK);
        // The singleton may already be running after the disk was opened, so start is called only
        // when it is not alive.
        HttpLocalServer2 server = HttpLocalServer2.getInstance();
        if (!server.isAlive()) {
            server.start();
        }
        String url = server.getLocalURL("1:/片 段.mp4");

        // Without a Range header the whole file comes back with status 200.
        HttpURLConnection whole = get(url, null);
        assertEquals(200, whole.getResponseCode());
        assertArrayEquals(data, body(whole));

        // Range ends are inclusive: 100-199 is 100 bytes, which copyOfRange gives with its
        // exclusive end at 200.
        HttpURLConnection part = get(url, "bytes=100-199");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 100-199/1000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 100, 200), body(part));

        // An open end runs to the last byte, 999 of a 1000-byte file.
        HttpURLConnection tail = get(url, "bytes=990-");
        assertEquals(206, tail.getResponseCode());
        assertEquals("bytes 990-999/1000", tail.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 990, 1000), body(tail));

        // The last 10 bytes, an end past the file, and the first byte alone.
        HttpURLConnection suffix = get(url, "bytes=-10");
        // A suffix of 10 bytes on a 1000-byte file resolves to 990-999.
        assertEquals("bytes 990-999/1000", suffix.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 990, 1000), body(suffix));
        HttpURLConnection over = get(url, "bytes=995-5000");
        // An end past the file is cut to 999, giving 5 bytes from 995.
        assertEquals("bytes 995-999/1000", over.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 995, 1000), body(over));
        HttpURLConnection first = get(url, "bytes=0-0");
        assertEquals("bytes 0-0/1000", first.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 0, 1), body(first));

        // A start at the file size leaves nothing to send: status 416 with an empty body, and the
        // connection is closed by hand because body is not used.
        HttpURLConnection past = get(url, "bytes=1000-");
        assertEquals(416, past.getResponseCode());
        assertEquals(0, past.getContentLengthLong());
        past.disconnect();

        // Swapping the encoded space for x names a file that is not on the disk.
        HttpURLConnection other = get(url.replace("%20", "x"), null);
        assertEquals(404, other.getResponseCode());
        other.disconnect();
    }

    @Test
    public void tappedPicturesAreShownAtTheirOwnSize() throws Exception {
        // 6500 rows are decoded as the strips 0-3000, 3000-6000 and 6000-6500 and drawn one below
        // the other (legacy graphics records each drawing in the bitmap's description).
        AppDriver.write(new File(disk, "1/长 图.png"), picture(3, 6500, Bitmap.CompressFormat.PNG));
        // A small 40x30 JPEG, next to the tall 3x6500 PNG.
        AppDriver.write(new File(disk, "1/小图.jpg"), picture(40, 30, Bitmap.CompressFormat.JPEG));
        FSMediaPlayer main = AppDriver.openDisk(DISK);

        // The tall picture keeps its full 3x6500 size, with no scaling.
        Bitmap tall = shownPicture(main, "长 图.png");
        assertEquals(3, tall.getWidth());
        assertEquals(6500, tall.getHeight());
        assertEquals("Bitmap (3 x 6500)\nBitmap (3 x 3000)\nBitmap (3 x 3000) at (0,3000)\n"
                + "Bitmap (3 x 500) at (0,6000)", shadowOf(tall).getDescription());

        Bitmap small = shownPicture(main, "小图.jpg");
        assertEquals(40, small.getWidth());
        assertEquals(30, small.getHeight());
        // Closing the viewer gives Glide its decoded bitmap back to decode the next picture into.
        AppDriver.idle();
        // Asks Glide's pool for a 40x30 RGB_565 bitmap and checks that what it hands out has not
        // been recycled.
        assertFalse(Glide.get(main).getBitmapPool().getDirty(40, 30, Bitmap.Config.RGB_565).isRecycled());
    }

    @Test
    public void tappedFilesOfOtherTypesAreNotOpened() throws Exception {
        // One name has an extension the app does not open and the other has no extension at all.
        AppDriver.write(new File(disk, "1/说明.txt"), new byte[]{1, 2});
        AppDriver.write(new File(disk, "1/README"), new byte[]{1});
        FSMediaPlayer main = AppDriver.openDisk(DISK);
        AppDriver.tap(main, AppDriver.row(main, "说明.txt"));
        assertEquals("不支持打开当前格式文件", ShadowToast.getTextOfLatestToast());
        // Only a toast is shown; no screen is started.
        assertNull(AppDriver.nextStarted());

        // Without the reset the second check could pass on the first toast.
        ShadowToast.reset();
        AppDriver.tap(main, AppDriver.row(main, "README"));
        assertEquals("不支持打开当前格式文件", ShadowToast.getTextOfLatestToast());
    }

    /** Both video screens: the spinner goes and the seek bar follows playback; a replay keeps one timer. */
    @Test
    public void videoProgressFollowsPlaybackAndReplayKeepsOneTimer() {
        // The same checks run on each of the two player screens in turn.
        for (Class<? extends Activity> screen : VIDEO_SCREENS) {
            ActivityController<? extends Activity> controller = playingVideo(screen);
            Activity activity = controller.get();
            MediaPlayer player = players.get(players.size() - 1);
            // Once playing, the spinner and the download rate are both hidden.
            assertEquals(View.GONE, activity.findViewById(R.id.probar).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.download_rate).getVisibility());
            SeekBar seekBar = activity.findViewById(R.id.SeekBar);
            // The seek bar counts seconds, so a seek to 30000 ms must take it to 30; the test
            // polls because the bar is updated by a timer.
            player.seekTo(30000);
            AppDriver.waitFor(() -> seekBar.getProgress() >= 30);

            // The timer that moves the seek bar, kept to check that it is stopped after the
            // replay.
            Timer first = ReflectionHelpers.getField(activity, "mTimerProgress");
            // 100 ms before the 60000 ms end, so playback runs out and stops.
            player.seekTo(59900);
            AppDriver.idle();
            assertFalse(player.isPlaying());
            // Play after the end starts again, and the newest player is then told its size.
            activity.findViewById(R.id.btnPlay).performClick();
            AppDriver.idle();
            showSize(players.get(players.size() - 1), 640, 480);
            // Timer.schedule throws IllegalStateException on a cancelled timer, so this proves the
            // replay cancelled the first timer instead of adding a second one.
            assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
                public void run() {
                }
            }, 1000));
            controller.pause().stop().destroy();
        }
    }

    /** Both video screens: back from another app, whose return recreated the surface, the video resumes once. */
    @Test
    public void videoResumesOnceAfterItsSurfaceWasRecreated() {
        for (Class<? extends Activity> screen : VIDEO_SCREENS) {
            ActivityController<? extends Activity> controller = playingVideo(screen);
            MediaPlayer player = players.get(players.size() - 1);
            // Leaving for another app: the screen is paused and stopped and its surface destroyed,
            // then restarted, resumed and given a new surface.
            controller.pause().stop();
            surface(controller.get(), false);
            controller.restart().resume();
            surface(controller.get(), true);
            AppDriver.idle();
            SurfaceView view = controller.get().findViewById(R.id.surface);
            // Only one callback is registered after the return, so it is not added twice.
            assertEquals(1, shadowOf(view).getFakeSurfaceHolder().getCallbacks().size());
            // The same player is kept and it plays again without a new one being created.
            assertSame(player, players.get(players.size() - 1));
            assertTrue(player.isPlaying());
            controller.pause().stop().destroy();
        }
    }

    /** Both video screens: a stream that reports no duration keeps playing when its buffer runs low. */
    @Test
    public void streamWithoutDurationKeepsPlayingWhenItsBufferRunsLow() {
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // A duration of 0, as a stream that reports none.
        stream.duration = 0;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> stream);
        for (Class<? extends Activity> screen : VIDEO_SCREENS) {
            ActivityController<? extends Activity> controller = playingVideo(screen);
            MediaPlayer player = players.get(players.size() - 1);
            // The buffering listener is read from the MediaPlayer by reflection and told the
            // buffer is at 2 percent.
            MediaPlayer.OnBufferingUpdateListener buffering =
                    ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
            buffering.onBufferingUpdate(player, 2);
            AppDriver.idle();
            assertTrue(player.isPlaying());
            controller.pause().stop().destroy();
        }
    }

    /**
     * Both player screens, for the tests that loop over them.
     */
    private static final List<Class<? extends Activity>> VIDEO_SCREENS =
            Arrays.asList(VideoPlayerPhoneActivity.class, VideoPlayerActivity.class);

    /** The screen opened on a video, its surface created, the player prepared and then told the size. */
    private ActivityController<? extends Activity> playingVideo(Class<? extends Activity> screen) {
        // The action and the itemLocation extra that the screens read for the file to play.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .setAction(VideoPlayerActivity.PLAY_FROM_VIDEOGRID).putExtra("itemLocation", "1:/v.mp4");
        // setup takes the screen through create, start and resume before its surface exists.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        surface(controller.get(), true);
        AppDriver.idle();
        // The newest player is the one created once the surface came up.
        showSize(players.get(players.size() - 1), 640, 480);
        return controller;
    }

    /** The decoder reports the video's size once it knows it, as the platform's player does. */
    private static void showSize(MediaPlayer player, int width, int height) {
        // The shadow's fields are set first, so the player reports this size when the listener
        // asks for it.
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", width);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", height);
        MediaPlayer.OnVideoSizeChangedListener sizeListener =
                ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        // The listener is read from the MediaPlayer by reflection and called as the decoder would
        // call it.
        sizeListener.onVideoSizeChanged(player, width, height);
        AppDriver.idle();
        // The screens start playback once the size is known.
        assertTrue(player.isPlaying());
    }

    /** The system creates or destroys the surface: every registered callback hears of it. */
    private static void surface(Activity activity, boolean created) {
        SurfaceView view = activity.findViewById(R.id.surface);
        // Iterates over a copy, so a callback that adds or removes callbacks does not disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            if (created) {
                callback.surfaceCreated(view.getHolder());
            } else {
                callback.surfaceDestroyed(view.getHolder());
            }
        }
    }

    /** Creates the surface, lets the player prepare and report the size, then drives the controls. */
    private void playsAndControls(ActivityController<? extends Activity> controller, String urlPath,
                                  byte[] data, String title) throws Exception {
        Activity activity = controller.setup().get();
        SurfaceView surface = activity.findViewById(R.id.surface);
        surface(activity, true);
        AppDriver.idle();
        MediaPlayer player = players.get(players.size() - 1);
        // The URL the player was given, read from the shadow's data source.
        String url = ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
        // The stream is served on the loopback address at the server's port.
        assertEquals("http://127.0.0.1:" + HttpLocalServer2.getInstance().getListeningPort() + urlPath, url);
        // Fetching the player's URL returns exactly the bytes on the disk.
        assertArrayEquals(data, body(get(url, null)));
        // Playback has not started yet, because the size has not been reported.
        assertFalse(player.isPlaying());

        showSize(player, 1410, 480);
        // The wide video turns the 320x470 screen to landscape and is fitted into 470x320.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Worked fit: 470 / 1410 is a third, so 480 becomes 160, which fits under 320.
        assertEquals(470, surface.getLayoutParams().width);
        assertEquals(160, surface.getLayoutParams().height);
        SeekBar seekBar = activity.findViewById(R.id.SeekBar);
        // With the 60000 ms duration the seek bar's maximum comes out as 59.
        assertEquals(59, seekBar.getMax());
        TextView titleView = activity.findViewById(R.id.play_title);
        assertEquals(title, titleView.getText().toString());

        View play = activity.findViewById(R.id.btnPlay);
        // The first click pauses, showing the paused title and the play icon; the second resumes,
        // restoring the title and the pause icon.
        play.performClick();
        AppDriver.idle();
        assertFalse(player.isPlaying());
        assertEquals("已暂停", titleView.getText().toString());
        assertEquals(R.drawable.ic_play_circle_normal_o, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        AppDriver.idle();
        assertTrue(player.isPlaying());
        assertEquals(title, titleView.getText().toString());
        assertEquals(R.drawable.ic_pause_circle_normal_o, shadowOf(play.getBackground()).getCreatedFromResId());

        // The user drags the seek bar to its middle.
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        // x is the middle of the track between the paddings and y is the middle of the bar's
        // height.
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A press and a release at the same point 50 ms apart, as a tap.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        int second = seekBar.getProgress();
        // About halfway along a maximum of 59, so between 20 and 40.
        assertTrue("progress " + second, second > 20 && second < 40);
        AppDriver.idle();
        int position = player.getCurrentPosition();
        // The player moved to the chosen second, allowing up to 3 s of playback after the seek.
        assertTrue("position " + position, position >= second * 1000 && position < second * 1000 + 3000);

        // Ten seconds without a touch while playing hide the control bar.
        ReflectionHelpers.setField(activity, "mLastTouchTime", System.currentTimeMillis() - 11000);
        // The test polls until the periodic check hides the control bar.
        View bar = activity.findViewById(R.id.linearLayout1);
        AppDriver.waitFor(() -> bar.getVisibility() == View.INVISIBLE);

        activity.findViewById(R.id.btnClose).performClick();
        // The close button finishes the screen.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    /**
     * Taps the picture, checks that the image viewer is started, builds that screen and waits for
     * its drawable, then closes the screen and returns the bitmap it showed.
     */
    private Bitmap shownPicture(FSMediaPlayer main, String name) {
        AppDriver.tap(main, AppDriver.row(main, name));
        Intent intent = AppDriver.nextStarted();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ImageViewerActivity> controller =
                Robolectric.buildActivity(ImageViewerActivity.class, intent).setup();
        ImageView view = controller.get().findViewById(R.id.image_viewer);
        // The picture loads off the main thread, so the test polls until a drawable is set.
        AppDriver.waitFor(() -> view.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        controller.pause().stop().destroy();
        return shown;
    }

    private static byte[] picture(int width, int height, Bitmap.CompressFormat format) {
        // A blank bitmap compressed at quality 100 into the given format, producing the file's
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    private static HttpURLConnection get(String url, String range) throws IOException {
        // openConnection does not send anything yet, so the Range header can still be added; the
        // request goes out on the first response call.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts of 5 s make a stuck server fail the test instead of hanging it.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws IOException {
        // getInputStream throws on error statuses such as 416 and 404, which is why those
        // responses are checked by status code without reading a body; the connection is closed
        // either way.
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }
}
