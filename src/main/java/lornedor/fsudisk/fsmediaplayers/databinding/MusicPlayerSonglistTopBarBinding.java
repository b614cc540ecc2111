/*
 * Binds the song-list top bar layout to typed fields. inflate builds the view tree and passes its
 * root to bind, which finds the centre area, two image buttons and the title text by ID and stores
 * them in a new instance. The root must be a RelativeLayout, because bind casts it to one. The
 * four child views may sit anywhere beneath it.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lornedor.fsudisk.fsmediaplayers.R;

public final class MusicPlayerSonglistTopBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout centerArea;

  @NonNull
  public final ImageView titleButton;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final ImageView topButton;

  private MusicPlayerSonglistTopBarBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout centerArea, @NonNull ImageView titleButton,
      @NonNull TextView titleTextView, @NonNull ImageView topButton) {
    this.rootView = rootView;
    this.centerArea = centerArea;
    this.titleButton = titleButton;
    this.titleTextView = titleTextView;
    this.topButton = topButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MusicPlayerSonglistTopBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated with attachment off so the parent can still supply layout parameters,
   * then added to the parent here when attachToParent is true. In that case parent must be
   * non-null, or addView throws.
   */
  @NonNull
  public static MusicPlayerSonglistTopBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.music_player_songlist_top_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MusicPlayerSonglistTopBarBinding bind(@NonNull View rootView) {
    String missingId;
    // The labelled block lets each failed lookup record its ID name and jump to the single throw
    // below; passing every check reaches the return instead. Checks run in field order, so only
    // the first missing view is named.
    missingId: {
      RelativeLayout centerArea = rootView.findViewById(R.id.centerArea);
      if (centerArea == null) {
        missingId = "centerArea";
        break missingId;
      }
      ImageView titleButton = rootView.findViewById(R.id.titleButton);
      if (titleButton == null) {
        missingId = "titleButton";
        break missingId;
      }
      TextView titleTextView = rootView.findViewById(R.id.titleTextView);
      if (titleTextView == null) {
        missingId = "titleTextView";
        break missingId;
      }
      ImageView topButton = rootView.findViewById(R.id.topButton);
      if (topButton == null) {
        missingId = "topButton";
        break missingId;
      }
      return new MusicPlayerSonglistTopBarBinding((RelativeLayout) rootView, centerArea,
          titleButton, titleTextView, topButton);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
