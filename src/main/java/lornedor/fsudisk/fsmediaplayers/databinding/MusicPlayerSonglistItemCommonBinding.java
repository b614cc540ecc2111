/*
 * Gives typed access to the five child views of the music_player_songlist_item_common layout.
 * Unlike the other bindings here it has no detached inflate: the layout is inflated straight into
 * a required parent, which then serves as the binding's root. bind can also be called on any view
 * that already contains these children.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import lornedor.fsudisk.fsmediaplayers.R;

public final class MusicPlayerSonglistItemCommonBinding implements ViewBinding {
  /**
   * Typed View rather than RelativeLayout because the root is whatever parent the caller supplied,
   * so no cast is made.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView downloadingEx;

  @NonNull
  public final TextView line1;

  @NonNull
  public final TextView line3;

  @NonNull
  public final ImageView playIndicator;

  @NonNull
  public final ImageView playing;

  private MusicPlayerSonglistItemCommonBinding(@NonNull View rootView,
      @NonNull ImageView downloadingEx, @NonNull TextView line1, @NonNull TextView line3,
      @NonNull ImageView playIndicator, @NonNull ImageView playing) {
    this.rootView = rootView;
    this.downloadingEx = downloadingEx;
    this.line1 = line1;
    this.line3 = line3;
    this.playIndicator = playIndicator;
    this.playing = playing;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static MusicPlayerSonglistItemCommonBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not enforced at run time, so this check fails fast with the message "parent"
    // before anything is inflated.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // This overload attaches the inflated views to parent and returns parent, so the result needs
    // no variable.
    inflater.inflate(R.layout.music_player_songlist_item_common, parent);
    // bind gets parent, so the lookups scan parent's whole subtree, including any children it held
    // before this call.
    return bind(parent);
  }

  @NonNull
  public static MusicPlayerSonglistItemCommonBinding bind(@NonNull View rootView) {
    // Each lookup first records the field name reported if that view is missing.
    String missingId;
    missingId: {
      missingId = "downloadingEx";
      ImageView downloadingEx = rootView.findViewById(R.id.downloading_ex);
      if (downloadingEx == null) {
        break missingId;
      }

      missingId = "line1";
      TextView line1 = rootView.findViewById(R.id.line1);
      if (line1 == null) {
        break missingId;
      }

      missingId = "line3";
      TextView line3 = rootView.findViewById(R.id.line3);
      if (line3 == null) {
        break missingId;
      }

      missingId = "playIndicator";
      ImageView playIndicator = rootView.findViewById(R.id.play_indicator);
      if (playIndicator == null) {
        break missingId;
      }

      missingId = "playing";
      ImageView playing = rootView.findViewById(R.id.playing);
      if (playing == null) {
        break missingId;
      }

      return new MusicPlayerSonglistItemCommonBinding(rootView, downloadingEx, line1, line3,
          playIndicator, playing);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
