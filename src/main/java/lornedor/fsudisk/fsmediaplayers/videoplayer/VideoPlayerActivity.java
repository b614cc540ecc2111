/*
 * Plays a video: a caller passes a media location, the shared local server turns it into a local
 * URL, and a streaming media player draws it onto a surface view under a control bar. Creating the
 * surface calls PlayMedia, which prepares asynchronously; the prepared and video-size callbacks
 * each set a flag, and whichever comes second calls StartPlayer. A one-second timer and a
 * half-second timer run off the UI thread and post messages to a handler, so their view changes
 * run on the UI thread. nStatus, the saved position and the two flags are shared by lifecycle
 * methods, player callbacks and the handler to pause and resume around buffering stalls.
 */
package lornedor.fsudisk.fsmediaplayers.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnBufferingUpdateListener;
import io.vov.vitamio.MediaPlayer.OnCompletionListener;
import io.vov.vitamio.MediaPlayer.OnInfoListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.MediaPlayer.OnVideoSizeChangedListener;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import lornedor.fsudisk.fsmediaplayers.HttpLocalServer.HttpLocalServer;
import lornedor.fsudisk.fsmediaplayers.HttpLocalServer.HttpLocalServer2;
import lornedor.fsudisk.fsmediaplayers.R;

public class VideoPlayerActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, OnCompletionListener, OnBufferingUpdateListener,
		OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, OnInfoListener {
	/**
	 * When true, InitPlayerObj starts the HttpLocalServer2 singleton and PlayMedia asks it for the
	 * local URL and installs the prepared listener; with false neither step happens.
	 */
	private final static boolean FUNC_USE_HTTP_SERVER_2 = true;

	/**
	 * Handler message codes read by OnMessage. For MSG_SET_CONTROL_BAR_VISIBLE, arg1 0 hides the
	 * bar and any other value shows it; MSG_PLAYER_SEEK_POS carries seconds in arg1 and a
	 * multiplier in arg2.
	 */
	private final static int MSG_SET_CONTROL_BAR_VISIBLE = 0x1001;
	private final static int MSG_PLAYER_SEEK_POS = 0x1002;
	private final static int MSG_SET_SEEK_BAR_POS = 0x1003;
	private final static int MSG_CANNOT_PLAY = 0x1004;
	private final static int MSG_CONTINUE_PLAY = 0x1005;
	private final static int MSG_BUFFERING_PAUSE = 0x1006;

	/**
	 * Values of nStatus. PAUSE_BUFFER marks a pause forced by a buffering stall,
	 * PAUSE_BUFFER_DELAY a stall pause whose resume message is already queued, and PLAY_BUFFER
	 * playback that PlayMedia resumed from either of those.
	 */
	public static final int PLAY_STATUS_STOP = 0;
	public static final int PLAY_STATUS_PLAY = 1;
	public static final int PLAY_STATUS_PAUSE = 2;
	public static final int PLAY_STATUS_SUSPEND = 3;
	public static final int PLAY_STATUS_PAUSE_BUFFER = 4;
	public static final int PLAY_STATUS_PAUSE_BUFFER_DELAY = 5;
	public static final int PLAY_STATUS_PLAY_BUFFER = 6;

	private SurfaceView mSurfaceView = null;
	private SurfaceHolder mSurfaceHolder = null;
	private SurfaceHolder.Callback mSurfaceCallback = null;
	/**
	 * Set by the surface callbacks; onRestart rebuilds the callback only when false, and the
	 * delayed resume in onResume runs only when true.
	 */
	private boolean isSurfaceCreated = false;

	private MediaPlayer mPlayer = null;
	/**
	 * Saved before each pause or stop. StartPlayer seeks to it after a fresh prepare and clears it
	 * to 0, and onCompletion clears it so a replay starts at the beginning.
	 */
	private long mPosition = 0;

	private HttpLocalServer mServer = null;
	private HttpLocalServer2 mServer2 = null;

	/**
	 * mTimer fires OnTimer every second for the life of the activity; mTimerProgress fires
	 * OnProgressTimer every 500 ms and is recreated by each StartPlayer. Both are cancelled in
	 * onDestroy.
	 */
	private Timer mTimer = null;
	private Timer mTimerProgress = null;
	/**
	 * Created in onCreate on the UI thread, so messages posted from the timer threads are handled
	 * there by OnMessage.
	 */
	private Handler mHandle = null;

	private LinearLayout mLinearLayout = null;
	private TextView mTitleView = null;
	private SeekBar mSeekBar = null;
	private Button mBtnPlay = null;
	private TextView mTimeView = null;
	private LinearLayout mLinearLayoutBuffer = null;
	private ProgressBar pbBuffer = null;
	private TextView download_rate = null;
	private TextView load_rate = null;
	private Button mBtnClose = null;

	private String mLocation = null;
	private String mTitle = null;
	private static int mPlayTime = 0;

	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Both must be true before StartPlayer runs: onPrepared sets the first and onVideoSizeChanged
	 * the second, and each checks the other. doCleanUp clears both before each new prepare.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private int nStatus = PLAY_STATUS_STOP;

	private boolean mRunning = false;
	private boolean mStopProgress = false;

	/**
	 * Milliseconds of the last click, seek end, load or completion; OnTimer hides the control bar
	 * once more than 10,000 ms have passed while playing.
	 */
	private long mLastTouchTime = 0;
	private Display currDisplay = null;

	public static final String TAG = "VideoPlayerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Toast.makeText(VideoPlayerActivity.this,"当前版本不支持该播放器内核，无法播放...", Toast.LENGTH_SHORT).show();
		// Keeps the screen on while the window is shown; FLAG_SECURE keeps the window out of
		// screenshots and off non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_video_player);

		Log.d(TAG, "videoplayer onCreate");

		mHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				OnMessage(msg);
				super.handleMessage(msg);
			}
		};

		mRunning = false;
		mStopProgress = false;

		InitPlayerObj();
		InitControls();

		currDisplay = getWindowManager().getDefaultDisplay();
		mLastTouchTime = System.currentTimeMillis();
		// Checks idle time each second from the first tick on; OnTimer only posts a hide message
		// and never touches views itself.
		mTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				OnTimer();
			}
		};
		mTimer.schedule(task, 0, 1000);
	}

	/**
	 * The server is a shared instance, so it is started only if not already alive; a failed start
	 * is only logged, and PlayMedia still asks it for a URL later.
	 */
	private void InitPlayerObj() {
		mSurfaceView = (SurfaceView) findViewById(R.id.surface);
		mSurfaceView.setOnClickListener(this);
		if (FUNC_USE_HTTP_SERVER_2) {
			mServer2 = HttpLocalServer2.getInstance();
			if (!mServer2.isAlive()) {
				try {
					mServer2.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		
		CreateSurface();
	}

	private void InitControls() {
		mLinearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		mLinearLayout.setOnClickListener(this);

		mTitleView = (TextView) findViewById(R.id.play_title);
		mTitleView.setOnClickListener(this);
		mSeekBar = (SeekBar) findViewById(R.id.SeekBar);
		mSeekBar.setOnSeekBarChangeListener(this);
		mBtnPlay = (Button) findViewById(R.id.btnPlay);
		mBtnPlay.setOnClickListener(this);
		mTimeView = (TextView) findViewById(R.id.play_time);
		mLinearLayoutBuffer = (LinearLayout) findViewById(R.id.linearLayoutBuffer);
		mLinearLayoutBuffer.setOnClickListener(this);
		pbBuffer = (ProgressBar) findViewById(R.id.probar);
		pbBuffer.setVisibility(View.GONE);
		download_rate = (TextView) findViewById(R.id.download_rate);
		load_rate = (TextView)findViewById(R.id.load_rate);

		mBtnClose = (Button) findViewById(R.id.btnClose);
		mBtnClose.setOnClickListener(this);
	}

	/**
	 * Sets the surface to 32-bit RGBA with push buffers and ties playback to the surface's life.
	 * The old callback is removed first, so repeated calls from onRestart leave only one
	 * registered.
	 */
	private void CreateSurface() {
		if (mSurfaceView == null) return;
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.removeCallback(mSurfaceCallback);
		mSurfaceHolder.addCallback(mSurfaceCallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				isSurfaceCreated = false;
				// Only a playing player is stopped, since its display is going away; a paused one
				// keeps its state for the resume path in PlayMedia, and the saved position lets a
				// new prepare seek back.
				if (mPlayer != null) {
					try {
						if (mPlayer.isPlaying()) {
							// mPosition is kept in seconds
							mPosition = mPlayer.getCurrentPosition() / 1000;
							PauseMedia(false);
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.d(TAG, "videoplayer surfaceCreated");
				isSurfaceCreated = true;
				// Each new surface goes through PlayMedia, which either resumes a paused player
				// onto it or prepares the media again.
				PlayMedia();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After the activity was stopped the surface may be gone; a fresh callback makes the next
		// surfaceCreated restart playback.
		if (!isSurfaceCreated) {
			CreateSurface();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		Log.d(TAG, "videoplayer onDestroy");
		// Timers are cancelled first so no further tick reads a player that is being released.
		try {
			if (mTimer != null) {
				mTimer.cancel();
			}
			if (mTimerProgress != null) {
				mTimerProgress.cancel();
			}

			if (mPlayer != null) {
				try {
					mPlayer.stop();
				} catch (IllegalStateException ex) {
					// A player that is not prepared (its data source failed, or it is still
					// preparing) cannot be stopped; it is still released below.
				}
				try {
					// reset then release frees the player even when stop threw; clearing mPlayer
					// makes any late callback see null.
					mPlayer.reset();
					mPlayer.release();
					mPlayer = null;
				} catch (IllegalStateException ex) {
					Log.d(TAG, "videoplayer onDestroy IllegalStateException 1");
				} catch (Exception ex) {
					Log.d(TAG, "videoplayer onDestroy exception 1");
				}
			}

		} finally {
			// Runs even if an unexpected exception escapes, so the readiness flags and status are
			// always reset here.
			doCleanUp();
			nStatus = PLAY_STATUS_STOP;
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "videoplayer onStart");
		// Reads the location and title from the intent on every start, so PlayMedia, called when
		// the surface is created, uses the current values.
		LoadMedia();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "videoplayer onResume");

		// Nothing to resume before the first prepare or without a surface view.
		if (mPlayer == null || mSurfaceView == null)
			return;

		Handler videoResumeHandler = new Handler();
		// Runs 50 ms later on the UI thread and only if the surface exists; only a PAUSE or
		// SUSPEND status is resumed, so a stopped player waits for the surface callback or the
		// play button.
		videoResumeHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isSurfaceCreated) {
					SurfaceHolder holder = mSurfaceView.getHolder();
					if (holder != null)
						holder.setKeepScreenOn(true);

					if (nStatus == PLAY_STATUS_SUSPEND
							|| nStatus == PLAY_STATUS_PAUSE) {
						PlayMedia();
					}
				}
			}
		}, 50);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "videoplayer onPause");

		// A playing video is paused in place with status PAUSE, which onResume or surfaceCreated
		// resume without a new prepare; anything else is stopped with status STOP, so the next
		// PlayMedia prepares again.
		if (mPlayer != null) {
			try {
				if (mPlayer.isPlaying()) {
					mPosition = mPlayer.getCurrentPosition() / 1000;
					nStatus = PLAY_STATUS_PAUSE;
					PauseMedia(true);
				} else {
					PauseMedia(false);
					nStatus = PLAY_STATUS_STOP;
				}
			} catch (IllegalStateException ex) {

			}

			if (mSurfaceView != null) {
				mSurfaceView.getHolder().setKeepScreenOn(false);
			}

			// Clearing the readiness flags makes a later prepare wait for both callbacks again.
			doCleanUp();
		}
		try {
			super.onPause();
		} catch (IllegalStateException ex) {

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Convenience launchers; all end in the five-argument start, filling in a null title and false
	 * for fromStart or newTask.
	 */
	public static void start(Context context, String location) {
		start(context, location, null, false, false);
	}

	public static void start(Context context, String location,
			boolean fromStart) {
		start(context, location, null, fromStart, false);
	}

	public static void start(Context context, String location, String title) {
		Log.d(TAG, "videoplayer start->" + location);
		start(context, location, title, false, false);
	}

	public static final String PLAY_FROM_VIDEOGRID = "lornedor.fsudisk.fsmediaplayer.videoplayer.PLAY_FROM_VIDEOGRID";

	/**
	 * Puts location, title and fromStart into extras under fixed keys and sets the
	 * PLAY_FROM_VIDEOGRID action, which LoadMedia requires before it reads them. newTask adds
	 * NEW_TASK and MULTIPLE_TASK, so each launch opens its own task and a non-activity context can
	 * start it.
	 */
	public static void start(Context context, String location, String title,
			boolean fromStart, boolean newTask) {
		final Intent intent = new Intent(context, VideoPlayerActivity.class);
		intent.setAction(PLAY_FROM_VIDEOGRID);
		intent.putExtra("itemLocation", location);
		intent.putExtra("itemTitle", title);
		intent.putExtra("fromStart", fromStart);
		if (newTask)
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		context.startActivity(intent);
	}

	/**
	 * With holdPosition true the player is paused and start() continues it; with false the
	 * progress timer is cancelled and the player stopped, so it must be prepared again before
	 * playing.
	 */
	public void PauseMedia(boolean holdPosition) {
		if(!holdPosition) {
			if (mTimerProgress != null) mTimerProgress.cancel();
			if (mPlayer != null) mPlayer.stop();
		}else {
			if (mPlayer != null) {
				try {
					if (mPlayer.isPlaying()) mPlayer.pause();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Defaults to an empty location and the title "player"; only an intent with the
	 * PLAY_FROM_VIDEOGRID action and extras overrides them, and a missing extra gives null.
	 */
	public void LoadMedia() {
		mLocation = "";
		mTitle = "player";
		if (getIntent().getAction() != null
				&& getIntent().getAction()
						.equals(PLAY_FROM_VIDEOGRID)) {
			if (getIntent().getExtras() != null) {
				mLocation = getIntent().getExtras().getString("itemLocation");
				mTitle = getIntent().getExtras().getString("itemTitle");
			}
		}
		if (mTitleView != null)
			mTitleView.setText(mTitle);
	}

	public void PlayMedia() {
		try {
			// Resume path: the prepared player is attached to the current surface (it may have been
			// recreated meanwhile) and restarted without a new prepare, and a buffering pause comes
			// back as PLAY_BUFFER.
			if ((nStatus == PLAY_STATUS_PAUSE
					|| nStatus == PLAY_STATUS_PAUSE_BUFFER
					|| nStatus == PLAY_STATUS_PAUSE_BUFFER_DELAY)
					&& mPlayer != null) {
				mPlayer.setDisplay(mSurfaceHolder);
				mPlayer.start();
				mTitleView.setText(mTitle);
				mBtnPlay.setBackgroundResource(R.drawable.ic_pause_circle_normal_o);
				if (nStatus == PLAY_STATUS_PAUSE_BUFFER
						|| nStatus == PLAY_STATUS_PAUSE_BUFFER_DELAY)
					nStatus = PLAY_STATUS_PLAY_BUFFER;
				else
					nStatus = PLAY_STATUS_PLAY;
				download_rate.setVisibility(View.GONE);
				load_rate.setVisibility(View.GONE);
			} else {
				// Fresh start: readiness flags are cleared so StartPlayer waits for both callbacks
				// of this prepare.
				doCleanUp();

				// Releasing here frees the previous player before a replacement is built, so at
				// most one is held.
				if (mPlayer != null
						&& !(nStatus == PLAY_STATUS_SUSPEND
								|| nStatus == PLAY_STATUS_PAUSE)) {
					mPlayer.release();
					mPlayer = null;
				}
				if (mPlayer == null) {
					mPlayer = new MediaPlayer(this, true);
				}

				mPlayer.setOnCompletionListener(this);
				mPlayer.setOnBufferingUpdateListener(this);
				mPlayer.setOnVideoSizeChangedListener(this);
				mPlayer.setOnErrorListener(this);
				mPlayer.setOnInfoListener(this);
				mPlayer.setDisplay(mSurfaceHolder);
	
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				mTitleView.setText(mTitle);
				Log.d(TAG, "PlayMedia->" + mLocation);
				if (FUNC_USE_HTTP_SERVER_2) {
					String localURL = mServer2.getLocalURL(mLocation);
					
					// 10 * 1024 * 1024 = 10,485,760 bytes of playback buffer.
					mPlayer.setBufferSize(10*1024*1024);	//播放缓存BufferSize设为10MB
					mPlayer.setDataSource(localURL);

					mPlayer.setOnPreparedListener(new OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer player) {
							player.setPlaybackSpeed(1f);
							
							Log.d(TAG, "onPrepared called");
							// Only the first prepared callback counts; StartPlayer runs here only
							// if onVideoSizeChanged already reported a size, otherwise that
							// callback starts it.
							if (!mIsVideoReadyToBePlayed) {
								mIsVideoReadyToBePlayed = true;
								if (mIsVideoReadyToBePlayed
										&& mIsVideoSizeKnown) {
									StartPlayer(player);
								}
							}
						}
					});
				}

				mBtnPlay.setBackgroundResource(R.drawable.ic_pause_circle_normal_o);
				mBtnPlay.setEnabled(false);
				// The play button stays disabled and the status stays STOP until StartPlayer
				// enables it and sets PLAY.
				mPlayer.prepareAsync();
				nStatus = PLAY_STATUS_STOP;

				// Shows the bar, spinner and opening text while loading; resetting the touch time
				// restarts the 10-second hide countdown.
				mLastTouchTime = System.currentTimeMillis();
				mLinearLayout.setVisibility(View.VISIBLE);
				pbBuffer.setVisibility(View.VISIBLE);
				download_rate.setText("正在打开...");
				load_rate.setText("");
				download_rate.setVisibility(View.VISIBLE);
				load_rate.setVisibility(View.VISIBLE);
				mBtnClose.setVisibility(View.VISIBLE);
			}
		} catch (IllegalArgumentException | IOException e) {
			Toast toast = Toast.makeText(getApplicationContext(),
					"抱歉，当前系统无法播放该类型文件！", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			e.printStackTrace();
		} catch (SecurityException e) {
			Toast toast = Toast.makeText(getApplicationContext(),
					"抱歉，当前系统禁止播放该类型文件！", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Toast toast = Toast.makeText(getApplicationContext(),
					"抱歉，当前系统播放器被占用，请退出后重新打开！", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			e.printStackTrace();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs once both readiness flags are set, falling back to mPlayer when given null. It reads
	 * the duration, fits the surface to the screen, seeks to the saved position, starts, then sets
	 * up the seek bar and the progress timer.
	 */
	public void StartPlayer(MediaPlayer player) {
		try {
			if (player == null) player = mPlayer;
			if (player == null) return;
			pbBuffer.setVisibility(View.GONE);
			download_rate.setVisibility(View.GONE);
			load_rate.setVisibility(View.GONE);

			mPlayTime = (int) (player.getDuration() / 1000);
			mVideoWidth = player.getVideoWidth();
			mVideoHeight = player.getVideoHeight();

			// The display size may still reflect the orientation before the request, so width and
			// height are swapped by hand. Example: a 1280x720 video on a 1080x1920 portrait
			// display requests landscape and is fitted against 1920x1080.
			int w = currDisplay.getWidth();
			int h = currDisplay.getHeight();
			if (mVideoWidth >= mVideoHeight) {
				if (w < h && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
					w = currDisplay.getHeight();
					h = currDisplay.getWidth();
				}
			} else {
				if (w > h && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏
					w = currDisplay.getHeight();
					h = currDisplay.getWidth();
				}
			}
			// Divides by the larger ratio so the video fits inside the screen with its aspect
			// kept, centered. Example: 640x480 on 1920x1080 gives ratios 0.333 and 0.444, r =
			// 0.444, so 1440x1080.
			if (mVideoWidth != w || mVideoHeight != h) {
				float wr = mVideoWidth / (float) (w);
				float hr = mVideoHeight / (float) (h);
				float r = Math.max(wr, hr);

				mVideoWidth = (int) Math.ceil(mVideoWidth / r);	//按屏幕尺寸修改视频尺寸
				mVideoHeight = (int) Math.ceil(mVideoHeight / r);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						mVideoWidth, mVideoHeight);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				mSurfaceView.setLayoutParams(lp);
			}

			// seekTo takes milliseconds, so a saved 42 seconds becomes 42000.
			if (mPosition > 0) {
				mPlayer.seekTo(mPosition * 1000);
				mPosition = 0;
			}
			player.start();

			nStatus = PLAY_STATUS_PLAY;
			mBtnPlay.setBackgroundResource(R.drawable.ic_pause_circle_normal_o);
			mBtnPlay.setEnabled(true);
			// The bar counts whole seconds from 0; a duration of 100 seconds gives a max of 99.
			mSeekBar.setMax((int) (player.getDuration() / 1000) - 1);
			mSeekBar.setProgress((int) (player.getCurrentPosition() / 1000));
			// The timer of an earlier playback is ended, so only one updates the seek bar.
			if (mTimerProgress != null) mTimerProgress.cancel();
			mTimerProgress = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					OnProgressTimer();
				}
			};
			mTimerProgress.schedule(task, 0, 500);
		} catch (IllegalStateException e) {
		}
	}

	/**
	 * Runs on the timer thread; it only reads the position and posts it, leaving the seek bar
	 * update to OnMessage on the UI thread.
	 */
	public void OnProgressTimer() {
		try {
			Log.d(TAG, "PlayMedia-> update progress...");
			// Read once: the UI thread may release and null mPlayer between two reads.
			MediaPlayer player = mPlayer;
			if (player != null) {
				try {
					Log.d(TAG, "PlayMedia-> update progress mPlayer.isPlaying ...");
					if (player.isPlaying()) {
						Log.d(TAG, "PlayMedia-> update progress mPlayer.getCurrentPosition ...");
						int nPos = (int) (player.getCurrentPosition() / 1000);
						Message msg = mHandle.obtainMessage(MSG_SET_SEEK_BAR_POS, nPos, 0);
						Log.d(TAG, "PlayMedia-> update progress sendMessage ...");
						mHandle.sendMessage(msg);
						Log.d(TAG, "PlayMedia-> update progress sendMessage done");
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			} else {
				Log.d(TAG, "PlayMedia-> update progress...mPlayer==null");
			}
		} finally {
			mRunning = false;
		}
	}

	/**
	 * Dispatches codes posted by the timers, the seek bar and player callbacks; an
	 * IllegalStateException from the player ends the message silently.
	 */
	private void OnMessage(Message msg) {
		try {
			switch (msg.what) {
				case MSG_SET_CONTROL_BAR_VISIBLE:
					if (msg.arg1 == 0) {
						if (mLinearLayout.getVisibility() == View.VISIBLE) {
							mLinearLayout.setVisibility(View.INVISIBLE);
							mBtnClose.setVisibility(View.INVISIBLE);
						}
					} else {
						if (mLinearLayout.getVisibility() != View.VISIBLE) {
							mLinearLayout.setVisibility(View.VISIBLE);
							mBtnClose.setVisibility(View.VISIBLE);
						}
					}
					break;
				case MSG_PLAYER_SEEK_POS:
					// Seconds times the multiplier gives milliseconds; the seek bar sends 1000, so
					// progress 75 seeks to 75000.
					if (mPlayer != null)
						mPlayer.seekTo((msg.arg1) * (msg.arg2));
					break;
				case MSG_SET_SEEK_BAR_POS:
					mSeekBar.setProgress(msg.arg1);
					break;
				case MSG_CANNOT_PLAY:
					Toast toast = Toast.makeText(getApplicationContext(),
							"抱歉，当前系统无法播放该类型文件！", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
				case MSG_CONTINUE_PLAY:
					// Resumes only if the status is still PAUSE_BUFFER_DELAY when the delayed
					// message arrives; any status change in those 100 ms drops it.
					if (nStatus == PLAY_STATUS_PAUSE_BUFFER_DELAY) {
						PlayMedia();
					}
					break;
				case MSG_BUFFERING_PAUSE: {
					if (nStatus == PLAY_STATUS_PLAY_BUFFER
							|| nStatus == PLAY_STATUS_PLAY) {
						if (mPlayer != null && mPlayer.isPlaying()) {
							long nCurrentPos = mPlayer.getCurrentPosition();
							long nTotalTime = mPlayer.getDuration();
							// nRest is the percent of the video still to play. At 96 s of a 100 s
							// video it is 4, so no pause happens. An unknown duration (0 or less)
							// counts as 0, so a stream without one is not paused either.
							int nRest = nTotalTime > 0 ? 100 - (int) (nCurrentPos * 100 / nTotalTime) : 0;

							// near the end of the video: neither pause nor show the buffer rate
							if (nRest <= 5 || (nTotalTime - nCurrentPos) < (10 * 1000))
								break;

							// The prepared player is paused in place, and PAUSE_BUFFER lets
							// onBufferingUpdate or BUFFERING_END resume it through PlayMedia.
							mTitleView.setText("已暂停");
							nCurrentPos = mPlayer.getCurrentPosition();
							mPosition = nCurrentPos / 1000;
							PauseMedia(true);
							nStatus = PLAY_STATUS_PAUSE_BUFFER;

							mBtnPlay.setBackgroundResource(R.drawable.ic_play_circle_normal_o);

						}
						// Also runs when the player was not playing; only the near-end case leaves
						// the switch before this.
						download_rate.setVisibility(View.VISIBLE);
						load_rate.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
		} catch (IllegalStateException ex) {

		}

	}

	/**
	 * Runs on the timer thread and reads mPlayer once into a local, since the UI thread may null
	 * the field between reads.
	 */
	private void OnTimer() {
		MediaPlayer player = mPlayer;
		if (player != null) {
			try {
				if (player.isPlaying()) {
					long dif = System.currentTimeMillis() - mLastTouchTime;
					if (dif > 10 * 1000) {
						Message msg = mHandle.obtainMessage(
								MSG_SET_CONTROL_BAR_VISIBLE, 0, 0);
						mHandle.sendMessage(msg);
					}
				}
			} catch (IllegalStateException ex) {

			}
		}
	}

	@Override
	public void onClick(View v) {
		mLastTouchTime = System.currentTimeMillis();
		Message msg = mHandle.obtainMessage(MSG_SET_CONTROL_BAR_VISIBLE, 1, 0);
		mHandle.sendMessage(msg);
		try {

			if (v == mBtnPlay) {
				if (mPlayer.isPlaying()) {
					Log.d(TAG, "videoplayer click mBtnPlay pause");
					nStatus = PLAY_STATUS_PAUSE;

					mBtnPlay.setBackgroundResource(R.drawable.ic_play_circle_normal_o);
					mTitleView.setText("已暂停");
					mPosition = mPlayer.getCurrentPosition() / 1000;
					PauseMedia(true);
					// While the player reports buffering, the rate views stay visible during the
					// pause.
					if (mPlayer.isBuffering()) {
						download_rate.setVisibility(View.VISIBLE);
						load_rate.setVisibility(View.VISIBLE);
					}
				} else {
					Log.d(TAG, "videoplayer click mBtnPlay PlayMedia");
					PlayMedia();
				}
			} else if (v == mBtnClose) {
				finish();
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats seconds as mm:ss, with unpadded hours in front past an hour: 65 gives "01:05" and
	 * 3725 gives "1:02:05".
	 */
	private String SecondToStr(int nSec) {
		String strResult;
		int hour = nSec / 3600;
		int min = (nSec - hour * 3600) / 60;
		int sec = nSec - hour * 3600 - min * 60;

		if (hour > 0 || min > 0)
			strResult = String.format("%02d", min) + ":"
					+ String.format("%02d", sec);
		else
			strResult = String.format("%02d", min) + ":"
					+ String.format("%02d", sec);

		if (hour > 0)
			strResult = String.format("%d", hour) + ":" + strResult;

		return strResult;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Reads both values from the bar itself, so the label follows timer updates and user drags
		// alike.
		mTimeView.setText(SecondToStr(seekBar.getProgress()) + " / "
				+ SecondToStr(seekBar.getMax()));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The player seeks only when a drag ends, not on each progress change, by a message
		// carrying the bar's seconds and the factor 1000.
		mLastTouchTime = System.currentTimeMillis();
		if (seekBar.equals(mSeekBar)) {
			Message msg = mHandle.obtainMessage(MSG_PLAYER_SEEK_POS,
					seekBar.getProgress(), 1000);
			mHandle.sendMessage(msg);
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		Log.v(TAG, "onCompletion called");
		mBtnPlay.setBackgroundResource(R.drawable.ic_play_circle_normal_o);
		// With no saved position and STOP, the next play tap prepares the media from the start.
		mPosition = 0;
		nStatus = PLAY_STATUS_STOP;
		
		mLastTouchTime = System.currentTimeMillis();
		Message msg = mHandle.obtainMessage(MSG_SET_CONTROL_BAR_VISIBLE, 1, 0);
		mHandle.sendMessage(msg);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called");
		// A zero dimension is ignored, so a later callback with a real size can still set the
		// flag.
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height
					+ ")");
			return;
		}

		// Only the first valid size is stored; if onPrepared already ran, playback starts here.
		if (!mIsVideoSizeKnown) {
			mIsVideoSizeKnown = true;
			mVideoWidth = width;
			mVideoHeight = height;

			if (mIsVideoReadyToBePlayed) {
				StartPlayer(mp);
			}
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mPlayer != null) {
			// The shown figure is the reported percent times 3, so 20 shows "60%".
			int per = percent * 3;
			try {
				load_rate.setText(per + "%");
				// Above 33 a stall pause becomes PAUSE_BUFFER_DELAY and resumes 100 ms later;
				// below 5 during play, a buffering pause is queued for 100 ms later, where
				// OnMessage rechecks the status and the distance to the end.
				if (percent > 33) {
					if (nStatus == PLAY_STATUS_PAUSE_BUFFER) {
						nStatus = PLAY_STATUS_PAUSE_BUFFER_DELAY;
						Message lchMsg = mHandle.obtainMessage(MSG_CONTINUE_PLAY,
								0, 0);
						mHandle.sendMessageDelayed(lchMsg, 100);
					}
				} else if (percent < 5) {
					if (nStatus == PLAY_STATUS_PLAY_BUFFER
							|| nStatus == PLAY_STATUS_PLAY) {
						Message pauseMsg = mHandle.obtainMessage(
								MSG_BUFFERING_PAUSE, 0, 0);
						mHandle.sendMessageDelayed(pauseMsg, 100);
					}
				}
			} catch (IllegalStateException ex) {

			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "onError what:" + what);
		// Only code 1 with extra Integer.MIN_VALUE shows the cannot-play toast, 100 ms later on
		// the handler; returning true reports every error as handled.
		if (what == 1 && extra == Integer.MIN_VALUE) {
			Message msg = mHandle.obtainMessage(MSG_CANNOT_PLAY, 0, 0);
			mHandle.sendMessageDelayed(msg, 100);
		}
		return true;
	}

	/**
	 * Clears size and readiness so StartPlayer waits for both callbacks of the next prepare.
	 */
	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				// Only a playing video at least 15 seconds long is paused on a stall, with its
				// position saved and status PAUSE_BUFFER.
				if (mp.isPlaying()) {
					if(mPlayer.getDuration() >= 15*1000) {
						mTitleView.setText("已暂停");
						mPosition = mPlayer.getCurrentPosition() / 1000;
						PauseMedia(true);
						nStatus = PLAY_STATUS_PAUSE_BUFFER;
						mBtnPlay.setBackgroundResource(R.drawable.ic_play_circle_normal_o);
			
						download_rate.setText("");
						load_rate.setText("");
						download_rate.setVisibility(View.VISIBLE);
						load_rate.setVisibility(View.VISIBLE);
					}
				}
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				// Setting PAUSE sends PlayMedia down its resume path, which restarts the player
				// and sets PLAY; with any other status the rate views are just hidden.
				if(nStatus == PLAY_STATUS_PAUSE_BUFFER) {
					nStatus = PLAY_STATUS_PAUSE;
					PlayMedia();
				}else {
					download_rate.setVisibility(View.GONE);
					load_rate.setVisibility(View.GONE);
				}
				break;
			case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
				// The rate arrives in extra and is shown in kb/s.
				download_rate.setText("正在缓冲" + extra + "kb/s" + "  ");
				break;
		}
		return true;
	}

}
