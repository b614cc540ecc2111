/*
 * Gives typed access to the music_player_bottom_bar layout, which has five ImageButtons under a
 * RelativeLayout root. bind resolves them in a fixed order and returns an instance only when all
 * five exist; otherwise it throws NullPointerException with the first missing field name.
 * MusicPlayerPanelBinding also calls bind directly on a view found inside its own layout, so this
 * class validates that nested tree as well.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lornedor.fsudisk.fsmediaplayers.R;

public final class MusicPlayerBottomBarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton nextbtn;

  @NonNull
  public final ImageButton pausebtn;

  @NonNull
  public final ImageButton playModeButton;

  @NonNull
  public final ImageButton prevbtn;

  @NonNull
  public final ImageButton volumnButton;

  private MusicPlayerBottomBarBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton nextbtn, @NonNull ImageButton pausebtn,
      @NonNull ImageButton playModeButton, @NonNull ImageButton prevbtn,
      @NonNull ImageButton volumnButton) {
    this.rootView = rootView;
    this.nextbtn = nextbtn;
    this.pausebtn = pausebtn;
    this.playModeButton = playModeButton;
    this.prevbtn = prevbtn;
    this.volumnButton = volumnButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MusicPlayerBottomBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MusicPlayerBottomBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.music_player_bottom_bar, parent, false);
    // A true attachToParent with a null parent throws NullPointerException at addView, after
    // inflation has already run.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MusicPlayerBottomBarBinding bind(@NonNull View rootView) {
    // Each lookup first records the field name reported if that view is missing.
    String missingId;
    missingId: {
      missingId = "nextbtn";
      ImageButton nextbtn = rootView.findViewById(R.id.nextbtn);
      if (nextbtn == null) {
        break missingId;
      }

      missingId = "pausebtn";
      ImageButton pausebtn = rootView.findViewById(R.id.pausebtn);
      if (pausebtn == null) {
        break missingId;
      }

      missingId = "playModeButton";
      ImageButton playModeButton = rootView.findViewById(R.id.playModeButton);
      if (playModeButton == null) {
        break missingId;
      }

      missingId = "prevbtn";
      ImageButton prevbtn = rootView.findViewById(R.id.prevbtn);
      if (prevbtn == null) {
        break missingId;
      }

      missingId = "volumnButton";
      ImageButton volumnButton = rootView.findViewById(R.id.volumnButton);
      if (volumnButton == null) {
        break missingId;
      }

      // When called from MusicPlayerPanelBinding, rootView is the view with ID bottom, so that
      // view must be a RelativeLayout for this cast to hold.
      return new MusicPlayerBottomBarBinding((RelativeLayout) rootView, nextbtn, pausebtn,
          playModeButton, prevbtn, volumnButton);
    }
    // Example: a tree with nextbtn and pausebtn but no playModeButton throws with a message ending
    // "playModeButton", and prevbtn and volumnButton are never checked.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
