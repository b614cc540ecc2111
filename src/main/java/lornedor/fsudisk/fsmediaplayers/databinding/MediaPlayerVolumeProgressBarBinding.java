/*
 * Gives typed access to the media_player_volume_progress_bar layout: two ImageViews, an inner
 * RelativeLayout and a SeekBar under a RelativeLayout root. inflate produces the tree and passes
 * it to bind, which checks the four children in declaration order. bind builds the instance only
 * when none is missing; the first absent one ends binding with a NullPointerException that names
 * its field.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lornedor.fsudisk.fsmediaplayers.R;

public final class MediaPlayerVolumeProgressBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView leftVolumeImageView;

  @NonNull
  public final ImageView rightVolumeImageView;

  @NonNull
  public final RelativeLayout volumeProgressBar;

  @NonNull
  public final SeekBar volumeprogressSeekBar;

  private MediaPlayerVolumeProgressBarBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView leftVolumeImageView, @NonNull ImageView rightVolumeImageView,
      @NonNull RelativeLayout volumeProgressBar, @NonNull SeekBar volumeprogressSeekBar) {
    this.rootView = rootView;
    this.leftVolumeImageView = leftVolumeImageView;
    this.rightVolumeImageView = rightVolumeImageView;
    this.volumeProgressBar = volumeProgressBar;
    this.volumeprogressSeekBar = volumeprogressSeekBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediaPlayerVolumeProgressBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediaPlayerVolumeProgressBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false the returned view is the inflated layout itself, never parent, and
    // that is the view bind casts and stores as the root.
    View root = inflater.inflate(R.layout.media_player_volume_progress_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediaPlayerVolumeProgressBarBinding bind(@NonNull View rootView) {
    // Each lookup first records the field name reported if that view is missing.
    String missingId;
    missingId: {
      missingId = "leftVolumeImageView";
      ImageView leftVolumeImageView = rootView.findViewById(R.id.leftVolumeImageView);
      if (leftVolumeImageView == null) {
        break missingId;
      }

      missingId = "rightVolumeImageView";
      ImageView rightVolumeImageView = rootView.findViewById(R.id.rightVolumeImageView);
      if (rightVolumeImageView == null) {
        break missingId;
      }

      // The field name differs from the resource ID volume_progress_bar. The exception reports the
      // field name, so the snake_case ID is what to look for in the layout file.
      missingId = "volumeProgressBar";
      RelativeLayout volumeProgressBar = rootView.findViewById(R.id.volume_progress_bar);
      if (volumeProgressBar == null) {
        break missingId;
      }

      missingId = "volumeprogressSeekBar";
      SeekBar volumeprogressSeekBar = rootView.findViewById(R.id.volumeprogressSeekBar);
      if (volumeprogressSeekBar == null) {
        break missingId;
      }

      return new MediaPlayerVolumeProgressBarBinding((RelativeLayout) rootView, leftVolumeImageView,
          rightVolumeImageView, volumeProgressBar, volumeprogressSeekBar);
    }
    // For a root that has both volume icons but no volume_progress_bar, missingId stops at
    // "volumeProgressBar" and the SeekBar is never looked up.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
