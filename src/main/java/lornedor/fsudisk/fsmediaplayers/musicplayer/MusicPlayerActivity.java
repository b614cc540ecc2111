/*
 * Shows the current song list as a tappable list and starts playback of the chosen song, using the
 * player controls of its base activity. Rows are copied from the MusicPlayerSongList singleton
 * into maps whose title and article keys fill two text lines. The static position and playinfo
 * fields of MusicPlayerService carry the selection between screens.
 */
package lornedor.fsudisk.fsmediaplayers.musicplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lornedor.fsudisk.fsmediaplayers.FSMediaPlayer;
import lornedor.fsudisk.fsmediaplayers.R;

public class MusicPlayerActivity extends MusicPlayerBaseActivity implements AdapterView.OnItemClickListener {
    static boolean isActive;
    ArrayList<Map<String, String>> songs;
    ImageView topButton;
    ListView musicList;
    MusicPlayerSongList mSongList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is set before super.onCreate so it is already true while the base class runs
        // its own setup.
        isActive = true;
        super.onCreate(savedInstanceState);
        mSongList = MusicPlayerSongList.getInstance();
        musicList = (ListView) findViewById(R.id.musicList);
        topButton = (ImageView) findViewById(R.id.topButton);
        queryMusic();
        SimpleAdapter adapter = new SimpleAdapter(this, songs, R.layout.music_player_songlist_item, new String[]{"title", "article"}, new int[]{R.id.line1, R.id.line3});// 创建适配器
        musicList.setAdapter(adapter);
        musicList.setOnItemClickListener(this);
        topButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        super.onDestroy();
    }

    @Override
    protected void BasicActivitySetContentView() {
        // requestWindowFeature must run before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_music_player);
    }

    @Override
    protected void queryMusic() {
        songs = queryMusics();
        // An existing playinfo is kept. Otherwise the stored position is used when it indexes a
        // song: position 5 with 3 songs falls back to song 0, and an empty list leaves playinfo
        // null.
        if (MusicPlayerService.playinfo == null) {
            if (MusicPlayerService.position < songs.size() && MusicPlayerService.position >= 0) {
                MusicPlayerService.playinfo = songs.get(MusicPlayerService.position);
            } else {
                if (songs.size()>0)
                    MusicPlayerService.playinfo = songs.get(0);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (songs != null) {
            // The adapter is built over songs, so the clicked row position is also the index into
            // songs.
            Map<String, String> song = songs.get(position);// 取数据
            MusicPlayerService.position = position;
            MusicPlayerService.playinfo = song;
            currSongTextView.setText(song.get("title"));
            currSingerTextView.setText(song.get("article"));
            StartPlayMusic();
            pausebtn.setBackgroundResource(R.drawable.mini_pausebtn_xml);
        }
    }

    @Override
    public void onClick(View v) {
        // The top button closes this screen and opens the main player only when that player is not
        // already active. super.onClick still runs for every view, this one included.
        if (v.equals(topButton)) {
            finish();
            if(!FSMediaPlayer.isActive) {
                Intent intent = new Intent(MusicPlayerActivity.this, FSMediaPlayer.class);
                startActivity(intent);
            }
        }
        super.onClick(v);
    }

    private ArrayList<Map<String, String>> queryMusics() {
        ArrayList<Map<String, String>> songs = new ArrayList<Map<String, String>>();
        if (mSongList.getCount() > 0) {
            for (int i = 0; i < mSongList.getCount(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("title", mSongList.getTitleAtIndex(i));
                map.put("article", mSongList.getArticleAtIndex(i));
                String path = mSongList.getPathAtIndex(i);
                // The path key is added only when the song list has a path, so code that reads
                // path must handle its absence.
                if (path != null)
                    map.put("path", path);
                songs.add(map);
            }
        }
        return songs;
    }
}
