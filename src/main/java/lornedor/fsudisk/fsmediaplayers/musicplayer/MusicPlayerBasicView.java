package lornedor.fsudisk.fsmediaplayers.musicplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The album picture of the music player panel (R.id.album in music_player_panel).
 */
public class MusicPlayerBasicView extends ImageView {

    public MusicPlayerBasicView(Context context) {
        super(context);
    }

    public MusicPlayerBasicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
