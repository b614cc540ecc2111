/*
 * Gives typed access to the music_player_progress_bar layout: a SeekBar and two TextViews under a
 * RelativeLayout root. bind verifies the three children in field order and returns an instance
 * holding them, or throws NullPointerException naming the first absent one. The inflate overloads
 * only build the tree before calling bind.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lornedor.fsudisk.fsmediaplayers.R;

public final class MusicPlayerProgressBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView currTimeTextView;

  @NonNull
  public final SeekBar playSeekBar;

  @NonNull
  public final TextView totalTimeTextView;

  private MusicPlayerProgressBarBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView currTimeTextView, @NonNull SeekBar playSeekBar,
      @NonNull TextView totalTimeTextView) {
    this.rootView = rootView;
    this.currTimeTextView = currTimeTextView;
    this.playSeekBar = playSeekBar;
    this.totalTimeTextView = totalTimeTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MusicPlayerProgressBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MusicPlayerProgressBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attach is false, the returned root is the inflated layout rather than parent; it is
    // what bind casts and stores.
    View root = inflater.inflate(R.layout.music_player_progress_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MusicPlayerProgressBarBinding bind(@NonNull View rootView) {
    // Each lookup first records the field name reported if that view is missing.
    String missingId;
    missingId: {
      missingId = "currTimeTextView";
      TextView currTimeTextView = rootView.findViewById(R.id.currTimeTextView);
      if (currTimeTextView == null) {
        break missingId;
      }

      missingId = "playSeekBar";
      // The same ID is used in MusicPlayerMiniPanelBinding. Each binding searches only its own
      // root, so the two SeekBars stay distinct.
      SeekBar playSeekBar = rootView.findViewById(R.id.playSeekBar);
      if (playSeekBar == null) {
        break missingId;
      }

      missingId = "totalTimeTextView";
      TextView totalTimeTextView = rootView.findViewById(R.id.totalTimeTextView);
      if (totalTimeTextView == null) {
        break missingId;
      }

      return new MusicPlayerProgressBarBinding((RelativeLayout) rootView, currTimeTextView,
          playSeekBar, totalTimeTextView);
    }
    // Example: a root with currTimeTextView and playSeekBar but no totalTimeTextView throws with
    // "totalTimeTextView" as the reported name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
