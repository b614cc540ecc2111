/*
 * Plays songs from the shared song list by streaming each one through a local HTTP server, driven
 * by integer commands passed in the "playstate" extra of every start intent. onCreate starts that
 * server, creates the single MediaPlayer, registers a call-state listener and starts a monitor
 * thread that runs run(). StartPlay(int) picks a list index and StartPlay(String) queues
 * asynchronous preparation; onPrepared then starts the sound, and onCompletion moves to the next
 * song in list mode. Playback state sits in public static fields that other classes can read, and
 * onDestroy releases the player and stops the server.
 */
package lornedor.fsudisk.fsmediaplayers.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import lornedor.fsudisk.fsmediaplayers.FSMediaPlayerStarterActivity;
import lornedor.fsudisk.fsmediaplayers.HttpLocalServer.HttpLocalServer;
import lornedor.fsudisk.fsmediaplayers.R;

public class MusicPlayerService extends Service implements Runnable,
        android.media.MediaPlayer.OnCompletionListener,
        android.media.MediaPlayer.OnPreparedListener 
{
	public static final String MUSICSERVICE = "lornedor.fsudisk.fsmediaplayer.musicplayer.MusicPlayerService";
	public static final String PLAYSTATE 	= "playstate";

	public static final int STOP 	= 0;
	public static final int PLAY 	= 1;
	public static final int PAUSE 	= 2;
	public static final int REPLAY 	= 3;
	public static final int SEEK	= 4;
	public static final int NEXT	= 5;
	public static final int PREV	= 6;
	
	// 记录播放状态
	public static int playstate = STOP;
	
	// 播放模式
	public static int playmode = 0;
	/**
	 * Rebuilt with "title" and "article" on every StartPlay(int); while it is still null, the
	 * notification shows its default title.
	 */
	public static Map<String, String> playinfo;

	// 总播放时长
	public static int playtime = 0;
	// 当前播放位置
	public static int current = 0;
	/**
	 * List index of the current song, always taken back from MoveTo so it stays wrapped into
	 * range.
	 */
	public static int position = 0;
	public static int secondTime = 0;
	public static boolean isActive = false;
	/**
	 * Volatile because the main thread writes it and the monitor thread reads it.
	 */
	public volatile boolean isRun = false;

	MediaPlayer mediaPlayer;
	private MusicPlayerSongList mSongList;
	private HttpLocalServer mServer;

	// 电话管理器
	TelephonyManager mTelephonyManager;
	// 电话状态监听器
	PhoneStateListener mPhoneStateListener;

	/**
	 * The same id is passed to every startForeground call, so each new notification replaces the
	 * last one.
	 */
	private static final int PLAYING_NOTIFY_ID = 667667;
	// 消息管理器
	NotificationManager nNotificationManager;

	@Override
	public void onCreate() {
		isActive = true;
		super.onCreate();
		isRun = false;
		mSongList = MusicPlayerSongList.getInstance();
		
		// Static state outlives any earlier instance of the service in the same process, so it is
		// reset here.
		setPlaystate(STOP);		
		mServer = HttpLocalServer.getInstance();
		mServer.startServer();
		
		mediaPlayer = new MediaPlayer();
		// Holds a partial wake lock during playback so the CPU keeps running with the screen off.
		mediaPlayer.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);

		nNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		//-----注册电话状态监听器-----//
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			// 电话状态改变的回调函数
			// incomingNumber 来电电话号码
			public void onCallStateChanged(int state, String incomingNumber) 
			{
				// Ringing or off-hook pauses playback; idle does nothing, so music stays paused
				// after the call ends.
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					break;
				default:
					// Paused as the pause button does, so a later resume command starts it again.
					if (mediaPlayer != null)
						// 有电话来时暂停播放音乐
						PausePlay();
					break;
				}
			}
		};
		//注册电话状态监听器，关注电话事件
		mTelephonyManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		// ----------------//

		//-----启动播放进度监听线程-----//
		if (!isRun) {
			isRun = true;
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	public void setPlaystate(int state) {
		MusicPlayerService.playstate = state;
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		int command=0;
		try
		{
			// A missing extra gives 0 (STOP), which falls to default and does nothing; a null
			// intent throws, is caught here, and leaves the command at 0.
			command=intent.getIntExtra(PLAYSTATE,0);
		}
		catch(Exception e)
		{
			System.out.println("出现问题");
			e.printStackTrace();
		}
		switch(command)
		{
			case PLAY:
				// Always restarts the song at position from its beginning, even when it was
				// paused.
				StartPlay(position);//开始播放
				break;
			case PAUSE:
				PausePlay();//暂停播放
				// Drops the foreground notification; REPLAY posts it again through
				// sendNotification.
				stopForeground(true);
				break;
			case REPLAY:
				RestartPlay();//继续播放
				break;
			case SEEK:
				SeekPlay();//拖动播放
				break;
			case NEXT:
				NextPlay();//下一首
				break;
			case PREV:
				PrevPlay();//上一首
				break;
			default: break;
		}//根据命令做出相应的播放控制
	}
	
	public void sendNotification() {
		Context context = getApplicationContext();
		CharSequence resName = "请添加歌曲"; // 标题
		if (playinfo != null) {
			resName = playinfo.get("title");
		}
		CharSequence resCapt = "Secure音乐播放器"; // 头部
		CharSequence resDesc = "Secure音乐播放器"; // 描述
		int icon = R.drawable.ic_launcher;
		
		Intent intent = new Intent(Intent.ACTION_MAIN);    
		intent.addCategory(Intent.CATEGORY_LAUNCHER); 
		intent.setClass(this, FSMediaPlayerStarterActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    PendingIntent pi = PendingIntent.getActivity(context, 0,intent,0);
		// 设置图标、标题、内容、时间
	    //使用新的API
		Notification notice = new Notification.Builder(context).
				setTicker(resCapt).setContentTitle(resDesc).setContentText(resName)
				.setSmallIcon(icon).setContentIntent(pi).setWhen(System.currentTimeMillis()).build();
				
		// Keeps the user from swiping the notification away.
		notice.flags |=Notification.FLAG_NO_CLEAR;
		startForeground(PLAYING_NOTIFY_ID, notice);
	}
	
	private void PrevPlay() {
		// 列表播放模式
		if (playmode == 0) {
			// MoveTo wraps the index, so position 0 becomes -1 and then the last index.
			StartPlay(--position);
		}
	}

	private void NextPlay() {
		// 列表播放模式
		if (playmode == 0) {
			// Past the last song the index wraps to 0, e.g. position 4 in a list of 5 becomes 5
			// and then 0.
			StartPlay(++position);
		}
	}
	
	@Override
	public void onDestroy() {
		isActive = false;
		playtime = 0;
		secondTime = 0;
		current = 0;
		// 在这里进行销毁
		DestoryPlay();
		//停止本地服务器
		mServer.stopServer();
		mTelephonyManager.listen(mPhoneStateListener,PhoneStateListener.LISTEN_NONE);
		stopForeground(true);

		super.onDestroy();
	}

	/**
	 * 结束服务时停止放音
	 */
	public synchronized void DestoryPlay() {
		// Ends the monitor loop, at the latest after its current 500 ms sleep. The lock keeps the
		// loop from using the player while it is released here.
		isRun = false;
		// stop() throws when the player is not prepared, and that case is tolerated here.
		try {
			mediaPlayer.stop();
		} catch (IllegalStateException e) {
			// A player that is not prepared (no song, a failed song, or still preparing) cannot
			// be stopped; it is still released below.
		}
		mediaPlayer.release();
		setPlaystate(STOP);
	}

	/**
	 * Acts only while sound is playing; a paused player is left as it is.
	 */
	public void StopPlay() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			playtime = 0;
			secondTime = 0;
			current = 0;
			setPlaystate(STOP);
			stopForeground(true);
		}
	}

	/**
	 * 暂停状态控制
	 */
	private void PausePlay() {
		if (playstate == PLAY) {
			mediaPlayer.pause();
			setPlaystate(PAUSE);
		}
	}

	/**
	 * 拖动播放
	 */
	public void SeekPlay() {
		// current is in seconds and seekTo takes milliseconds, e.g. current 75 seeks to 75000.
		mediaPlayer.seekTo(current*1000);
	}

	/**
	 * 从暂停处继续播放
	 */
	public void RestartPlay() {
		if (playstate == PAUSE) {
			mediaPlayer.start();
			setPlaystate(PLAY);
			sendNotification();				
		}
	}

	public void StartPlay(int pos) {
			current = 0;
			secondTime = 0;
			playtime = 0;
			position=mSongList.MoveTo(pos);
			String path=mSongList.getCurrentPath();
			playinfo = new HashMap<String, String>();
			playinfo.put("title", mSongList.getCurrentTitle());
			playinfo.put("article", mSongList.getCurrentArticle());
			// On an empty list MoveTo selects index 0, which has no entry, so path is null; the
			// state stays unchanged and a notification with an empty title is still sent.
			if (path != null) {
				boolean started = StartPlay(path);
				playtime = 0;
				secondTime = 0;
				// PLAY is set as soon as preparation is queued, before onPrepared actually starts
				// the sound.
				setPlaystate(started ? PLAY : STOP);
			}
			sendNotification();
	}

	/**
	 * 根据文件路径播放音频; false when the song cannot be opened.
	 */
	public boolean StartPlay(String filePath) {
		// reset() returns the player to idle, because setDataSource is only allowed from that
		// state.
		mediaPlayer.reset();
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			// 通过本地HTTP服务器地址播放，异步加载
			String urlString = mServer.getLocalURL(filePath);
			mediaPlayer.setDataSource(urlString);
			// Returns at once; the player starts later in onPrepared, and a later load failure is
			// not reported through this return value.
			mediaPlayer.prepareAsync();
			return true;
		} 
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	// 播放状态监听线程，在onCreate()启动后一直存活
	@Override
	public void run() {
		// Polls every 500 ms and stores the playback position, in whole seconds, in current.
		while (isRun) {
			try {
				Thread.sleep(500);
				// Locks on the service, the same lock DestoryPlay holds while releasing the
				// player.
				synchronized (this) {
					if (isRun && playstate == PLAY) {
						int nPos = mediaPlayer.getCurrentPosition() / 1000;
						current = nPos;
						if (secondTime < playtime) 
						{
							// 在结尾，则暂停
							if (nPos >= (secondTime - 2)) {
								mediaPlayer.pause();
							} else {// 否则才开始播放
								mediaPlayer.start();
							}
						}							
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer arg0) 
	{		
		// 列表播放模式
		if (playmode == 0) 
		{
			NextPlay();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if(mp != null) {
			mp.start();			
		}
		else {
			mediaPlayer.start();
		}
		// Duration is in milliseconds, e.g. 215400 gives 215 seconds for both fields.
		secondTime = playtime = mediaPlayer.getDuration() / 1000;
	}

}
