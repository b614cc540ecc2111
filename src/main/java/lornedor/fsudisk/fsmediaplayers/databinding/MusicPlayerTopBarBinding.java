/*
 * Binds the music player's top bar, whose views are inflated straight into a caller's ViewGroup,
 * so the binding's root is that parent rather than a new view. bind then finds the now-playing
 * button and the status text beneath whatever root it is given.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import lornedor.fsudisk.fsmediaplayers.R;

public final class MusicPlayerTopBarBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageButton nowPlaying;

  @NonNull
  public final TextView playerStatus;

  private MusicPlayerTopBarBinding(@NonNull View rootView, @NonNull ImageButton nowPlaying,
      @NonNull TextView playerStatus) {
    this.rootView = rootView;
    this.nowPlaying = nowPlaying;
    this.playerStatus = playerStatus;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MusicPlayerTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // With a non-null parent, this form of inflate attaches the layout's views to it, which is why
    // bind searches the parent for them.
    inflater.inflate(R.layout.music_player_top_bar, parent);
    return bind(parent);
  }

  @NonNull
  public static MusicPlayerTopBarBinding bind(@NonNull View rootView) {
    String missingId;
    missingId: {
      ImageButton nowPlaying = rootView.findViewById(R.id.nowPlaying);
      if (nowPlaying == null) {
        missingId = "nowPlaying";
        break missingId;
      }
      // The lookup uses R.id.player_status, while the error message calls it playerStatus.
      TextView playerStatus = rootView.findViewById(R.id.player_status);
      if (playerStatus == null) {
        missingId = "playerStatus";
        break missingId;
      }
      return new MusicPlayerTopBarBinding(rootView, nowPlaying, playerStatus);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
