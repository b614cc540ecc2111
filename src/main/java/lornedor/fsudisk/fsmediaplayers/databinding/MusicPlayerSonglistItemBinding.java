/*
 * Gives typed access to the music_player_songlist_item layout, which exposes one TextView under a
 * RelativeLayout root. inflate builds the tree, and bind checks for that single child before
 * constructing the instance.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lornedor.fsudisk.fsmediaplayers.R;

public final class MusicPlayerSonglistItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView letterLine;

  private MusicPlayerSonglistItemBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView letterLine) {
    this.rootView = rootView;
    this.letterLine = letterLine;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MusicPlayerSonglistItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MusicPlayerSonglistItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.music_player_songlist_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MusicPlayerSonglistItemBinding bind(@NonNull View rootView) {
    // Each lookup first records the field name reported if that view is missing.
    String missingId;
    missingId: {
      missingId = "letterLine";
      // The resource ID is letter_line, while the field and the reported name are letterLine.
      TextView letterLine = rootView.findViewById(R.id.letter_line);
      if (letterLine == null) {
        break missingId;
      }

      // Requires the bound view itself to be a RelativeLayout; any other root type throws
      // ClassCastException here, after the lookup has succeeded.
      return new MusicPlayerSonglistItemBinding((RelativeLayout) rootView, letterLine);
    }
    // With one lookup, the only message this can produce is "Missing required view with ID:
    // letterLine".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
