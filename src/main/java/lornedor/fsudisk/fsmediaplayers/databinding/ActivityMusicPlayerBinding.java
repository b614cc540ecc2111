/*
 * Binds the music player layout: a RelativeLayout root with a song ListView and two included
 * sub-layouts, a bottom mini panel and a song list top bar. The included parts are exposed as
 * their own binding objects rather than raw views; each is built by passing the found container
 * view to that binding's bind. bind checks the three views in order and reports the first missing
 * one by field name through NullPointerException.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.ListView;
import android.widget.RelativeLayout;

import lornedor.fsudisk.fsmediaplayers.R;

public final class ActivityMusicPlayerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView musicList;

  @NonNull
  public final MusicPlayerMiniPanelBinding musicListBottomBar;

  @NonNull
  public final MusicPlayerSonglistTopBarBinding topBar;

  private ActivityMusicPlayerBinding(@NonNull RelativeLayout rootView, @NonNull ListView musicList,
      @NonNull MusicPlayerMiniPanelBinding musicListBottomBar,
      @NonNull MusicPlayerSonglistTopBarBinding topBar) {
    this.rootView = rootView;
    this.musicList = musicList;
    this.musicListBottomBar = musicListBottomBar;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMusicPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMusicPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_music_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMusicPlayerBinding bind(@NonNull View rootView) {
    // Each missing view leaves the block with the name of the binding field it belongs to.
    String missingId;
    missingId: {
      // Checked first, so a layout missing several views reports musicList before either include.
      ListView musicList = rootView.findViewById(R.id.musicList);
      if (musicList == null) {
        missingId = "musicList";
        break missingId;
      }

      // The include's container is found by ID, and the null check runs before the nested bind, so
      // an absent include is reported here as musicListBottomBar.
      View musicListBottomBar = rootView.findViewById(R.id.musicListBottomBar);
      if (musicListBottomBar == null) {
        missingId = "musicListBottomBar";
        break missingId;
      }
      MusicPlayerMiniPanelBinding binding_musicListBottomBar = MusicPlayerMiniPanelBinding.bind(musicListBottomBar);

      View topBar = rootView.findViewById(R.id.topBar);
      if (topBar == null) {
        missingId = "topBar";
        break missingId;
      }
      // The top bar follows the same pattern: its nested binding is built only after the ID lookup
      // succeeds.
      MusicPlayerSonglistTopBarBinding binding_topBar = MusicPlayerSonglistTopBarBinding.bind(topBar);

      // The root is cast to RelativeLayout; the two nested bindings are passed in place of their
      // container views.
      return new ActivityMusicPlayerBinding((RelativeLayout) rootView, musicList,
          binding_musicListBottomBar, binding_topBar);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
