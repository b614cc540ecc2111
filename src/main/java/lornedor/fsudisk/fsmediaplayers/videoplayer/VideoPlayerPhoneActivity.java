/*
 * Plays one video in a full-screen activity. The location passed in the intent is turned into a
 * URL by a local HTTP server singleton and fed to an Android MediaPlayer drawing on a SurfaceView.
 * Surface creation triggers PlayMedia, which prepares the player asynchronously. Playback starts
 * only once both onPrepared and onVideoSizeChanged have fired; StartPlayer then sizes the view,
 * restores a saved position and starts a half-second progress timer. Timer threads and player
 * callbacks post messages to a Handler so that view changes run in OnMessage, while the shared
 * nStatus field steers resume, suspend and buffering pauses.
 */
package lornedor.fsudisk.fsmediaplayers.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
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

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import lornedor.fsudisk.fsmediaplayers.HttpLocalServer.HttpLocalServer;
import lornedor.fsudisk.fsmediaplayers.HttpLocalServer.HttpLocalServer2;
import lornedor.fsudisk.fsmediaplayers.R;

/**
 * The activity is its own listener for clicks, the seek bar and every MediaPlayer callback, so all
 * of those callbacks land on this instance and share its fields.
 */
public class VideoPlayerPhoneActivity extends Activity
		implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener {
	private static final boolean FUNC_USE_HTTP_SERVER_2 = true;

	/**
	 * Message codes dispatched by OnMessage; the meaning of arg1 and arg2 differs per code, for
	 * example a seek carries seconds in arg1 and a multiplier in arg2.
	 */
	private static final int MSG_SET_CONTROL_BAR_VISIBLE=0x1001;
	private static final int MSG_PLAYER_SEEK_POS=0x1002;
	private static final int MSG_SET_SEEK_BAR_POS=0x1003;
	private static final int MSG_CANNOT_PLAY=0x1004;
	private static final int MSG_CONTINUE_PLAY=0x1005;
	private static final int MSG_BUFFERING_PAUSE=0x1006;

	//播放状态
	public static final  int PLAY_STATUS_STOP=0;		//停止
	public static final  int PLAY_STATUS_PLAY=1;		//正常播放
	public static final  int PLAY_STATUS_PAUSE=2;		//用户手动暂停的
	public static final  int PLAY_STATUS_SUSPEND=3;	//因界面切换而暂停的
	public static final  int PLAY_STATUS_PAUSE_BUFFER=4;	//因缓冲区不足而暂停的，立即停止
	public static final  int PLAY_STATUS_PAUSE_BUFFER_DELAY=5;	//因缓冲区不足而暂停的，需要延时停止
	public static final  int PLAY_STATUS_PLAY_BUFFER=6;	//因缓冲区不足而暂停后，又因可以继续播放而自动播放

	/**
	 * Intent action that LoadMedia requires before it reads the location and title extras; start()
	 * always sets it.
	 */
	public static final String PLAY_FROM_VIDEOGRID="lornedor.fsudisk.fsmediaplayer.videoplayer.PLAY_FROM_VIDEOGRID";

	public static final String TAG = "VideoPlayerActivity";
	private Handler mHandle;

	//播放时间(秒)
	private static int mPlayTime=0;


	private TextView mTitleView;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceHolder.Callback mSurfaceCallback;
	private MediaPlayer mPlayer;
	private boolean isSurfaceCreated=false;
	/**
	 * Held in seconds, not milliseconds; StartPlayer multiplies it by 1000 for seekTo and then
	 * resets it to 0 so the seek happens once.
	 */
	private long mPosition=0;//正在播放中足视文件，要记忆当前的时间，后面才能再从这个时间继续播放
	private LinearLayout mLinearLayout;
	private SeekBar mSeekBar;
	private TextView mTimeView;
	private Button mBtnPlay;//暂停、播放
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Holds one of the PLAY_STATUS_* values and starts at 0, which is PLAY_STATUS_STOP.
	 */
	private int nStatus;
	private boolean mRunning;
	private boolean mStopProgress;
	/**
	 * OnTimer hides the control bar once more than 10 seconds pass after this time while the video
	 * plays; clicks, seeks and completion refresh it.
	 */
	private long mLastTouchTime;
	private Timer mTimer;
	private Timer mTimerProgress;
	/**
	 * Both flags must be true before StartPlayer runs, because prepare and the first video size
	 * arrive in either order; doCleanUp clears both.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private Display currDisplay;

	private LinearLayout			mLinearLayoutBuffer;
	private ProgressBar				pbBuffer;
	private TextView				BufferRateView;
	private TextView				loadRateView;
	private Button                  mBtnClose;
	private boolean 				mIsBuffering;

	private String mLocation;
	private String mTitle;

	private HttpLocalServer mServer;
	private HttpLocalServer2 mServer2;//新版本的HTTP服务器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FLAG_SECURE keeps the window content out of screenshots and non-secure displays;
		// requestWindowFeature must run before setContentView or Android throws.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_video_player);

		Log.d(TAG,"videoplayer onCreate");

		// Created on the UI thread, so its handleMessage, and with it OnMessage, runs on the main
		// looper even when timer threads post to it.
		mHandle = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				OnMessage(msg);
				super.handleMessage(msg);
			}
		};

		mRunning = false;
		mStopProgress=false;

		InitPlayerObj();
		InitControls();

		currDisplay=getWindowManager().getDefaultDisplay();
		mLastTouchTime=System.currentTimeMillis();
		mTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				OnTimer();
			}
		};
		// Runs OnTimer every second on the Timer's own thread from now until onDestroy cancels it.
		mTimer.schedule(task, 0, 1000);

	}

	private void InitPlayerObj(){
		mSurfaceView = (SurfaceView) findViewById(R.id.surface);
		mSurfaceView.setOnClickListener(this);
		// The server is a shared singleton started only when not already alive; a failed start is
		// only printed, and PlayMedia still asks it for a URL.
		mServer2 = HttpLocalServer2.getInstance();
		if (!mServer2.isAlive()) {
			try {
				mServer2.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Only registers the surface callback; playback itself begins from surfaceCreated.
		CreateSurface();


	}

	private void InitControls(){
		mLinearLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		mLinearLayout.setOnClickListener(this);
		mTitleView=(TextView)findViewById(R.id.play_title);
		mTitleView.setOnClickListener(this);
		mSeekBar = (SeekBar) findViewById(R.id.SeekBar);
		mSeekBar.setOnSeekBarChangeListener(this);
		mBtnPlay=(Button)findViewById(R.id.btnPlay);
		mBtnPlay.setOnClickListener(this);
		mTimeView=(TextView)findViewById(R.id.play_time);
		//===
		mLinearLayoutBuffer=(LinearLayout)findViewById(R.id.linearLayoutBuffer);
		mLinearLayoutBuffer.setOnClickListener(this);
		pbBuffer=(ProgressBar)findViewById(R.id.probar);
		pbBuffer.setVisibility(View.GONE);
		BufferRateView=(TextView)findViewById(R.id.download_rate);
		loadRateView=(TextView)findViewById(R.id.load_rate);
        mBtnClose=(Button)findViewById(R.id.btnClose);
        mBtnClose.setOnClickListener(this);
    }

	private void CreateSurface(){
		if (mSurfaceView == null) {
			return;
		}
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// The previous callback is removed first so that calling this again from onRestart does
		// not register a second one; on the first call the field is still null.
		mSurfaceHolder.removeCallback(mSurfaceCallback);
		mSurfaceHolder
				.addCallback(mSurfaceCallback = new SurfaceHolder.Callback() {
					// Saves the position in seconds and stops the player, which also cancels the
					// progress timer; nStatus is left unchanged here.
					public void surfaceDestroyed(SurfaceHolder surfaceholder) {
						isSurfaceCreated=false;
						if(mPlayer!=null){
							try {
								if(mPlayer.isPlaying()){
									mPosition=mPlayer.getCurrentPosition() / 1000;//暂存断点(秒)
									//抛弃视频数据，终止播放
									PauseMedia(false);
								}
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}
					}

					// PlayMedia resumes an existing player when nStatus is a pause state,
					// otherwise it builds and prepares a new one.
					public void surfaceCreated(SurfaceHolder surfaceholder) {
						Log.d(TAG, "videoplayer surfaceCreated");
						isSurfaceCreated=true;
						PlayMedia();
					}

					public void surfaceChanged(SurfaceHolder surfaceholder, int format,
											   int width, int height) {
					}
				});
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Re-registers the callback only when no surface exists, so a surface that survived the
		// stop is not disturbed.
		if(!isSurfaceCreated){
			CreateSurface();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d(TAG,"videoplayer onDestroy");
		// stop and release failures are swallowed individually, and the finally block still clears
		// the video flags and marks the state stopped.
		try{
			if (this.mTimer != null) {
				this.mTimer.cancel();
			}
			if (this.mTimerProgress != null) {
				this.mTimerProgress.cancel();
			}
			if(mPlayer!=null){
				try{
					mPlayer.stop();
				}catch(IllegalStateException eState){
					// A player that is not prepared (its data source failed, or it is still
					// preparing) cannot be stopped; it is still released below.
				}
				try{
					mPlayer.reset();
					mPlayer.release();
					mPlayer=null;
				}catch(IllegalStateException eState){
					Log.d(TAG,"videoplayer onDestroy IllegalStateException 1");
				}catch(Exception eState) {
					Log.d(TAG,"videoplayer onDestroy exception 1");
				}
			}
		}finally{
			doCleanUp();
			nStatus=PLAY_STATUS_STOP;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG,"videoplayer onStart");
		// Reloads location and title from the intent on every start; PlayMedia reads mLocation
		// when it builds the data source.
		LoadMedia();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(TAG,"videoplayer onResume");

		if(mPlayer==null) return;
		//以下监听视频视图是否显示出来，如果没有显示出来，就会出现只有声音，没有画面的情形
		if(mSurfaceView == null) return;

		Handler handle=new Handler();
		// The 50 ms delay lets the surface callback run first; only a surface that exists and a
		// SUSPEND or PAUSE status restart playback here.
		handle.postDelayed(new Runnable() {

			@Override
			public void run() {
				if(isSurfaceCreated){
					if(mSurfaceView.getHolder()!=null){
						mSurfaceView.getHolder().setKeepScreenOn(true);
					}
					if((nStatus==PLAY_STATUS_SUSPEND)||(nStatus==PLAY_STATUS_PAUSE)){
						PlayMedia();
					}
				}
			}
		}, 50);
	}

	@Override
	protected void onPause() {
		Log.d(TAG,"videoplayer onPause");
		if (mPlayer != null) {
			try {
				// A playing video is paused in place and marked PAUSE so resume can continue it;
				// anything else is stopped and marked STOP, which forces a full rebuild later.
				if (mPlayer.isPlaying()) {
					mPosition = mPlayer.getCurrentPosition() / 1000;//正在播放中足视文件，要记忆当前的时间，后面才能再从这个时间继续播放,单位是ms，需要转换成s
					nStatus = PLAY_STATUS_PAUSE;
					PauseMedia(true);
				} else {
					PauseMedia(false);
					nStatus = PLAY_STATUS_STOP;
				}
			} catch (IllegalStateException eState) {

			}
			if (mSurfaceView != null) {
				mSurfaceView.getHolder().setKeepScreenOn(false);
			}
			// Clearing the readiness flags means a later prepare must again deliver both
			// onPrepared and a video size before StartPlayer runs.
			doCleanUp();
		}
		//
		try {
			super.onPause();
		} catch (IllegalStateException eState) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The shorter overloads all route to the five-argument form, defaulting the title to null and
	 * both flags to false.
	 */
	public static void start(Context context, String location) {
		start(context, location, null, false, false);
	}

	public static void start(Context context, String location, boolean fromStart) {
		start(context, location, null, fromStart, false);
	}

	public static void start(Context context, String location, String title) {
		Log.d(TAG,"videoplayer start->"+location);
		start(context, location, title, false, false);
	}
	public static void start(Context context, String location, String title, boolean fromStart, boolean newTask) {
		Intent intent = new Intent(context, VideoPlayerPhoneActivity.class);
		intent.setAction(PLAY_FROM_VIDEOGRID);
		intent.putExtra("itemLocation", location);
		intent.putExtra("itemTitle", title);
		intent.putExtra("fromStart", fromStart);
		if (newTask) {
			// NEW_TASK is required by Android when the context is not an Activity; MULTIPLE_TASK
			// lets another player task open beside an existing one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * false stops the player, which then needs a new prepare, and ends the progress timer; true
	 * only pauses a playing player, keeping it prepared for start().
	 */
	public void PauseMedia(boolean isPause) {
		if (!isPause) {
			if (this.mTimerProgress != null) {
				this.mTimerProgress.cancel();
			}
			if (mPlayer != null) {
				mPlayer.stop();
			}
		} else
		{
			if (mPlayer != null) {
				try {
					if (mPlayer.isPlaying()) {
						mPlayer.pause();
					}
				} catch (IllegalStateException eState) {
					eState.printStackTrace();
				}
			}
		}
	}

	/**
	 * Defaults are an empty location and the title "player"; when the extras exist but lack a key,
	 * Bundle.getString gives null, which then replaces the default.
	 */
	public void LoadMedia() {
		mLocation = "";
		mTitle = "player";
		if ((getIntent().getAction() != null) &&
				getIntent().getAction().equals(PLAY_FROM_VIDEOGRID)) {
			if (getIntent().getExtras() != null) {
				mLocation = getIntent().getExtras().getString("itemLocation");
				mTitle = getIntent().getExtras().getString("itemTitle");
			}
		}
		if (mTitleView != null) {
			mTitleView.setText(mTitle);
		}
	}

	public void PlayMedia() {
		try {
			// A paused player that still exists is attached to the current surface (it may have
			// been recreated meanwhile) and started again. Any other state rebuilds and prepares
			// the player, and StartPlayer runs once it is ready.
			if (((nStatus == PLAY_STATUS_PAUSE)||
					(nStatus == PLAY_STATUS_PAUSE_BUFFER)||
					(nStatus == PLAY_STATUS_PAUSE_BUFFER_DELAY))&&
					(mPlayer != null)) {
				mPlayer.setDisplay(mSurfaceHolder);
				mPlayer.start();
				mTitleView.setText(mTitle);
				mBtnPlay.setBackgroundResource(R.drawable.ic_pause_circle_normal_o);
				if ((nStatus == PLAY_STATUS_PAUSE_BUFFER)||
                        (nStatus == PLAY_STATUS_PAUSE_BUFFER_DELAY)) {
                    nStatus = PLAY_STATUS_PLAY_BUFFER;
                } else {
					nStatus = PLAY_STATUS_PLAY;
                }
                BufferRateView.setVisibility(View.GONE);
                loadRateView.setVisibility(View.GONE);
			} else {
				doCleanUp();
				// A player left in SUSPEND or PAUSE is reused, with listeners and data source set
				// again; any other state releases the old player first.
				if ((mPlayer != null) && (nStatus != PLAY_STATUS_SUSPEND) && (nStatus != PLAY_STATUS_PAUSE)) {
					mPlayer.release();
					mPlayer = null;
				}
				//
				if (mPlayer == null) {
					mPlayer = new MediaPlayer();
				}
				mPlayer.setOnCompletionListener(this);//消息回调
				mPlayer.setOnBufferingUpdateListener(this);
				mPlayer.setOnVideoSizeChangedListener(this);//消息回调
				mPlayer.setOnErrorListener(this);
				mPlayer.setOnInfoListener(this);
				mPlayer.setDisplay(mSurfaceHolder);
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mTitleView.setText(mTitle);
				//
				Log.d(TAG,"PlayMedia->"+mLocation);
				// The file location is served through the local HTTP server; a bad URL or an I/O
				// failure in setDataSource lands in the first catch and shows a toast.
				String url = mServer2.getLocalURL(mLocation);
				mPlayer.setDataSource(url);
				// Sets the ready flag once; if the size is not known yet, onVideoSizeChanged
				// starts playback instead when it arrives.
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mediaplayer) {
						Log.d(TAG,"onPrepared called");
						if (!mIsVideoReadyToBePlayed) {
							mIsVideoReadyToBePlayed = true;
							if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
								StartPlayer(mediaplayer);
							}
						}
					}
				});
				//
				mBtnPlay.setBackgroundResource(R.drawable.ic_pause_circle_normal_o);
				// The play button stays disabled until StartPlayer enables it, so no click can
				// start an unprepared player.
				mBtnPlay.setEnabled(false);
				mPlayer.prepareAsync();
				//
				nStatus=PLAY_STATUS_STOP;
				mLastTouchTime=System.currentTimeMillis();
				mLinearLayout.setVisibility(View.VISIBLE);
				pbBuffer.setVisibility(View.VISIBLE);
				BufferRateView.setText("正在打开...");
				loadRateView.setText("");
				BufferRateView.setVisibility(View.VISIBLE);
				loadRateView.setVisibility(View.VISIBLE);
				mBtnClose.setVisibility(View.VISIBLE);
			}
			//
		} catch(IllegalArgumentException | IOException eException){
			Toast toast = Toast.makeText(getApplicationContext(),
					"抱歉，当前系统无法播放该类型文件！", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			eException.printStackTrace();
		} catch(SecurityException eException){
			Toast toast = Toast.makeText(getApplicationContext(),
					"抱歉，当前系统禁止播放该类型文件！", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			eException.printStackTrace();
		} catch(IllegalStateException eState){
			Toast toast = Toast.makeText(getApplicationContext(),
					"抱歉，当前系统播放器被占用，请退出后重新打开！", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			eState.printStackTrace();
		}catch(Exception eIgn){

		}
	}
	/**
	 * Falls back to mPlayer when called with null and does nothing if neither exists; an
	 * IllegalStateException anywhere aborts silently.
	 */
	public void StartPlayer(MediaPlayer mp) {
		try {
			if (mp==null) {
				mp=mPlayer;
			}
			if (mp==null) return;
			pbBuffer.setVisibility(View.GONE);
			BufferRateView.setVisibility(View.GONE);
			loadRateView.setVisibility(View.GONE);
			//
			mPlayTime=mp.getDuration() / 1000;
			//
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			//
			int disW=currDisplay.getWidth();
			int disH=currDisplay.getHeight();
			//当竖屏播放时候，要自动转为横屏放示
			if (mVideoWidth>=mVideoHeight){//横屏播放
				if ((disW<disH)&&(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					disW=currDisplay.getHeight();
					disH=currDisplay.getWidth();
				}
			} else {//竖屏播放
				if ((disW>disH)&&(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					disW=currDisplay.getHeight();
					disH=currDisplay.getWidth();
				}
			}
			//

			//------------------------------------
			if ((mVideoWidth != disW)||
					(mVideoHeight != disH)) {
				//缩放
				float pic_width = (float)mVideoWidth / disW;
				float pic_height = (float)mVideoHeight / disH;
				float imgRatio = Math.max(pic_width, pic_height);
				mVideoWidth = (int)Math.ceil(mVideoWidth / imgRatio);
				mVideoHeight = (int)Math.ceil(mVideoHeight / imgRatio);

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mVideoWidth, mVideoHeight);
				//-----居中-----------
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				mSurfaceView.setLayoutParams(layoutParams);
			}
			//
			if (mPosition > 0)//存在断点，必须设置断点
			{
				// The seek must come before start() so playback continues from the saved second,
				// e.g. 75 becomes 75000 ms.
				mPlayer.seekTo((int)(mPosition*1000));
				mPosition=0;
			}
			//
			mp.start();
			nStatus=PLAY_STATUS_PLAY;
			mBtnPlay.setBackgroundResource(R.drawable.ic_pause_circle_normal_o);
			mBtnPlay.setEnabled(true);
			//修改进度条的最大值(视频时长)
			mSeekBar.setMax(mp.getDuration() / 1000 - 1);
			mSeekBar.setProgress(mp.getCurrentPosition() / 1000);
			// The timer of an earlier playback is ended, so only one updates the seek bar.
			if (mTimerProgress != null) {
				mTimerProgress.cancel();
			}
			mTimerProgress = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					OnProgressTimer();
				}
			};
			// Every 500 ms OnProgressTimer posts the current second to the UI thread.
			mTimerProgress.schedule(task, 0, 500);
		}catch(IllegalStateException eState){
		}
	}

	/**
	 * Runs on the progress Timer thread, so it touches no views and only posts
	 * MSG_SET_SEEK_BAR_POS with the position in seconds.
	 */
	public void OnProgressTimer() {
		try {
			Log.d(TAG,"PlayMedia-> update progress...");
			// Read once: the UI thread may release and null mPlayer between two reads.
			MediaPlayer player = mPlayer;
			if (player != null) {
				try {
					Log.d(TAG,"PlayMedia-> update progress mPlayer.isPlaying ...");
					if (player.isPlaying()) {
						Log.d(TAG,"PlayMedia-> update progress mPlayer.getCurrentPosition ...");
						Message msg = mHandle.obtainMessage(MSG_SET_SEEK_BAR_POS, player.getCurrentPosition() / 1000, 0);
						Log.d(TAG,"PlayMedia-> update progress sendMessage ...");
						mHandle.sendMessage(msg);
						Log.d(TAG,"PlayMedia-> update progress sendMessage done");
					}
				} catch (IllegalStateException eState) {
					eState.printStackTrace();
				}
			} else {
				Log.d(TAG,"PlayMedia-> update progress...mPlayer==null");
			}
		} finally{
			mRunning = false;
		}
	}

	/**
	 * Runs on the UI thread through mHandle and carries out all view changes requested by timers
	 * and player callbacks.
	 */
	private void OnMessage(Message msg) {
		int position;
		switch (msg.what) {
			case MSG_SET_CONTROL_BAR_VISIBLE:
				// arg1 0 hides the control bar and close button, any other value shows them; both
				// are checked first so repeated messages change nothing.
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
				try {
					position = msg.arg1;
					// The seek bar posts seconds and 1000, so progress 75 becomes 75000 ms.
					position *= msg.arg2;
					if (mPlayer != null) {
						mPlayer.seekTo(position);
					}
				} catch (IllegalStateException eState) {
				}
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
				try {
					// Acts only if nothing changed the status during the 100 ms delay; PlayMedia
					// then takes its resume branch and sets PLAY_BUFFER.
					if (nStatus == PLAY_STATUS_PAUSE_BUFFER_DELAY) {
						//完全的再次播放
                        PlayMedia();
					}
				} catch (IllegalStateException eState) {

				}
                break;
			case MSG_BUFFERING_PAUSE:
				try {
					if ((nStatus == PLAY_STATUS_PLAY_BUFFER)||(nStatus == PLAY_STATUS_PLAY)) {
						if ((mPlayer != null) && (mPlayer.isPlaying())) {
							long nPos = mPlayer.getCurrentPosition();
							long nVideoDuration = mPlayer.getDuration();
                                // 接近结尾时不因缓冲不足而暂停; a stream whose duration is unknown (0 or
                                // less) is not paused either.
                                if ((nVideoDuration <= 0) ||
                                        ((100 - (int) (100L * nPos / nVideoDuration)) <= 5) ||
                                        ((nVideoDuration - nPos) < (10 * 1000))) {
                                    break;
                                }

                                //因缓冲不足而导致暂停
                                mTitleView.setText("已暂停");
                                mPosition = mPlayer.getCurrentPosition() / 1000;
                                PauseMedia(true);
                                nStatus = PLAY_STATUS_PAUSE_BUFFER;
                                mBtnPlay.setBackgroundResource(R.drawable.ic_play_circle_normal_o);
                            }
                            BufferRateView.setVisibility(View.VISIBLE);
                            loadRateView.setVisibility(View.VISIBLE);
						}
					} catch (IllegalStateException eState) {

					}
                break;
			default:
		}
	}

	/**
	 * Runs on the one-second Timer thread; it reads mPlayer once into a local and only posts a
	 * hide request, e.g. at 10,001 ms since the last touch.
	 */
	private void OnTimer() {
		MediaPlayer player = mPlayer;
		if (player != null) {
			try {
				if (player.isPlaying()) {
					if (System.currentTimeMillis()-mLastTouchTime>(10 * 1000)) {
						Message msg = mHandle.obtainMessage(MSG_SET_CONTROL_BAR_VISIBLE, 0, 0);
						mHandle.sendMessage(msg);
					}
				}
			} catch (IllegalStateException eState) {
			}
		}
	}

	/**
	 * Any click shows the control bar and restarts the 10-second idle count before the button is
	 * checked.
	 */
	@Override
	public void onClick(View v) {
		//
		mLastTouchTime=System.currentTimeMillis();
		//
		Message msg = mHandle.obtainMessage(MSG_SET_CONTROL_BAR_VISIBLE, 1, 0);
		mHandle.sendMessage(msg);
		try{
			if (v == mBtnPlay) {
				// Pausing keeps the player prepared, and a later click goes through PlayMedia's
				// resume branch because nStatus is PAUSE.
				if (mPlayer.isPlaying()) {
					Log.d(TAG,"videoplayer click mBtnPlay pause");
					nStatus=PLAY_STATUS_PAUSE;
					mBtnPlay.setBackgroundResource(R.drawable.ic_play_circle_normal_o);
					mTitleView.setText("已暂停");
					mPosition=mPlayer.getCurrentPosition()/1000;
					PauseMedia(true);
					if(mIsBuffering){
						BufferRateView.setVisibility(View.VISIBLE);
						loadRateView.setVisibility(View.VISIBLE);
					}
				} else {
					Log.d(TAG,"videoplayer click mBtnPlay PlayMedia");
					PlayMedia();
				}
			} else if (v == mBtnClose) {
				finish();
			}
		} catch(IllegalStateException eState){
			eState.printStackTrace();
		}


	}

	/**
	 * Splits seconds into parts: 3725 gives 1:02:05, 125 gives 02:05; the hour field only appears
	 * when nonzero.
	 */
	private String SecondToStr(int position){
		//
		int hour = position / 3600;
		int minute=(position-hour*3600) / 60 ;
	    int second = (position-hour*3600-minute*60) ;
	    if(hour>0||minute>0){
	    	if(hour>0){
	    		return String.format("%d:%02d:%02d", hour, minute, second);
	    	}else{
	    		return String.format("%02d:%02d", minute, second);
	    	}
		}else{
		    return String.format("%02d:%02d", minute, second);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {
		// Shows "current / total" from the seek bar values, both in seconds.
		mTimeView.setText(SecondToStr(seekBar.getProgress()) + " / "
				+ SecondToStr(seekBar.getMax()));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar){
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		//
		mLastTouchTime=System.currentTimeMillis();
		//
		if(seekBar.equals(mSeekBar)){
			// Sends the dragged second with multiplier 1000, and OnMessage seeks to their product
			// in milliseconds.
			Message msg=mHandle.obtainMessage(MSG_PLAYER_SEEK_POS,seekBar.getProgress(), 1000);
			mHandle.sendMessage(msg);
		}
	}

	/**
	 * The player is not released; a later play click sees STOP, so PlayMedia releases it and
	 * prepares a fresh one from the start.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v(TAG,"onCompletion called");

		mBtnPlay.setBackgroundResource(R.drawable.ic_play_circle_normal_o);
		//
		mPosition=0;
		nStatus=PLAY_STATUS_STOP;
		//
		mLastTouchTime=System.currentTimeMillis();
		Message msg = mHandle.obtainMessage(MSG_SET_CONTROL_BAR_VISIBLE, 1, 0);
		mHandle.sendMessage(msg);
		//
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.v(TAG, "onVideoSizeChanged called");
		// A zero size is ignored, so the player can still start when a later callback reports a
		// real size.
		if (width == 0 || height == 0) {
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
			return;
		}
		// Only the first valid size counts; it starts playback when onPrepared has already run.
		if (mIsVideoSizeKnown == false) {
			mIsVideoSizeKnown = true;
			mVideoWidth = width;
			mVideoHeight = height;
			if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
				StartPlayer(mp);
			}
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		//缓冲区发生变化
		if (mPlayer != null) {
			try {
				loadRateView.setText(percent + "%");
				// Above 90 percent a buffering pause moves to DELAY and resumes 100 ms later;
				// below 5 percent during playback a pause check is posted, and OnMessage decides
				// then.
				if (percent > 90) {
					if (nStatus == PLAY_STATUS_PAUSE_BUFFER) {
						//这种情况表示，暂停后再次开始播放。
						//考虑到不能瞬间就能启动播放，采用延时播放+播放缓冲检测机制（检测到缓冲不够了再次暂停、加载，如此重复）。
						nStatus = PLAY_STATUS_PAUSE_BUFFER_DELAY;
						Message msg = mHandle.obtainMessage(MSG_CONTINUE_PLAY, 0, 0);
						mHandle.sendMessageDelayed(msg, 100);
					}
				} else if (percent < 5) {
					if ((nStatus == PLAY_STATUS_PLAY_BUFFER)||(nStatus == PLAY_STATUS_PLAY)) {
						Message msg = mHandle.obtainMessage(MSG_BUFFERING_PAUSE, 0, 0);
						mHandle.sendMessageDelayed(msg, 100);
					}
				}
			} catch (IllegalStateException eState) {
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "onError what:"+what);
		// Only an unknown error with a system extra shows the toast; returning true marks every
		// error handled, so MediaPlayer does not call onCompletion for it.
		if(what==MediaPlayer.MEDIA_ERROR_UNKNOWN&&extra==MediaPlayer.MEDIA_ERROR_SYSTEM){
			Message msg = mHandle.obtainMessage(MSG_CANNOT_PLAY, 0, 0);
			mHandle.sendMessageDelayed(msg, 100);
			//
		}
		return true;
	}

	/**
	 * Clearing both flags makes the next prepare wait for onPrepared and a video size again before
	 * StartPlayer runs.
	 */
	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

    /**
	 * Pauses playback when buffering starts on videos of at least 15 seconds,
	 * and resumes it when buffering ends.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // Videos shorter than 15 seconds keep playing through a buffering stall.
            if ((mp.isPlaying())&&(mPlayer.getDuration()>=(15 * 1000))) {

                mTitleView.setText("已暂停");
                mPosition = mPlayer.getCurrentPosition() / 1000;
                PauseMedia(true);
                nStatus = PLAY_STATUS_PAUSE_BUFFER;
                mBtnPlay.setBackgroundResource(R.drawable.ic_play_circle_normal_o);

                BufferRateView.setText("");
                loadRateView.setText("");
                BufferRateView.setVisibility(View.VISIBLE);
                loadRateView.setVisibility(View.VISIBLE);
            }
                return true;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
	
                // Setting PAUSE first makes PlayMedia take its resume branch, which then sets PLAY
                // rather than PLAY_BUFFER.
                if (nStatus == PLAY_STATUS_PAUSE_BUFFER) {
                    nStatus = PLAY_STATUS_PAUSE;
                    PlayMedia();
                } else {
                    BufferRateView.setVisibility(View.GONE);
                    loadRateView.setVisibility(View.GONE);
                }
                return true;
		}
		return true;
	}

}
