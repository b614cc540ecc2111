/*
 * Keeps one process-wide song list: the ordered song paths and the index of the current one.
 * AddPath selects a path, appending it only if it is new, and MoveTo wraps an index into range.
 * The title getters build a display name from the file name in the path.
 */
package lornedor.fsudisk.fsmediaplayers.musicplayer;

import android.util.Log;

import lornedor.common.string.StringList;

public class MusicPlayerSongList 
{
	private static final String TAG = "LorneDor/FSUDisk/FSMediaPlayer/MusicPlayer/SongList";
	
	private static MusicPlayerSongList sInstance;
	
	private StringList mSongList;
	private int mIndex;
	
	public static MusicPlayerSongList getInstance()
	{
		synchronized( MusicPlayerSongList.class ) {
			if( sInstance == null )
			{
				sInstance = new MusicPlayerSongList();
			}
			
			return sInstance;
		}
	}
	
	public static MusicPlayerSongList getExistingInstance()
	{
		synchronized( MusicPlayerSongList.class ) {		
			return sInstance;
		}		
	}
	
	public void destroy()
	{
		Log.v(TAG,"Destroying MusicPlayerSongList instance");
		return;		
	}
	
	private MusicPlayerSongList()
	{
		// An index of -1 means no song is selected, so getCurrentPath returns null.
		mIndex		= -1;
		mSongList 	= new StringList();
	}
	
	public int getIndex()
	{
		return mIndex;
	}
	
	public int getCount()
	{
		return mSongList.getCount();
	}
	
	public String getPathAtIndex(final int index)
	{
		if( index < 0 || index >= mSongList.getCount() )
			return null;

		return mSongList.Get(index);
	}
	
	public String getCurrentPath()
	{
		return getPathAtIndex(mIndex);
	}
	
	public String getTitleAtIndex(final int index)
	{
		String path = getPathAtIndex(index);
		if( path == null )
		{
			return "";
		}
		
		// Takes the file name and cuts its last extension, e.g. "/music/a.b.mp3" gives "a.b";
		// SufPos > 0 keeps a name like ".hidden" whole.
		String capt = path.substring(path.lastIndexOf("/")+1);
		int SufPos= capt.lastIndexOf(".");
		if(SufPos>0)
		{
			capt = capt.substring(0,SufPos);
		}
		return capt;
	}
	
	public String getCurrentTitle()
	{
		return getTitleAtIndex(mIndex);
	}
	
	public String getArticleAtIndex(final int index)
	{
		return "";
	}
	
	public String getCurrentArticle()
	{
		return getArticleAtIndex(mIndex);
	}
	
	public void AddPath(final String path)
	{
		synchronized( MusicPlayerSongList.class ) {	
			// A duplicate path reselects its existing index instead of adding it again; when
			// IndexOf gives -1, the index Add returns is used.
			mIndex = mSongList.IndexOf(path);
			if( mIndex == -1 )
			{
				mIndex = mSongList.Add(path);
			}
		}
	}
	
	// 越界时循环到列表首尾
	public int MoveTo(int pos)
	{
		// With 5 songs, 5 wraps to 0 and -1 wraps to 4; with none, pos ends at 0, an index that
		// has no entry.
		if(pos>=mSongList.getCount())
		{
			pos=0;
		}
		if(pos<0)
		{
			pos=mSongList.getCount()-1;
		}
		mIndex = pos;
		return mIndex;
	}
}
