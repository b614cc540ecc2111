/*
 * Gives typed access to the music_player_panel layout, whose children include a
 * MusicPlayerBasicView and a nested bottom bar exposed as its own MusicPlayerBottomBarBinding.
 * bind walks eight lookups in order. For the bottom view it delegates to
 * MusicPlayerBottomBarBinding.bind, so the panel's validation covers the bar's five buttons too.
 * Any missing view, at either level, aborts with NullPointerException, and no panel binding is
 * created.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lornedor.fsudisk.fsmediaplayers.R;
import lornedor.fsudisk.fsmediaplayers.musicplayer.MusicPlayerBasicView;

public final class MusicPlayerPanelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MusicPlayerBasicView album;

  /**
   * Holds a binding, not a view. Its getRoot() returns the view with ID bottom, and the bar's
   * buttons are reached through it rather than through fields here.
   */
  @NonNull
  public final MusicPlayerBottomBarBinding bottom;

  @NonNull
  public final RelativeLayout bottomArea;

  @NonNull
  public final TextView currSingerTextView;

  @NonNull
  public final TextView currSongTextView;

  @NonNull
  public final RelativeLayout playerView;

  @NonNull
  public final RelativeLayout topBar;

  @NonNull
  public final LinearLayout viewNumber;

  private MusicPlayerPanelBinding(@NonNull RelativeLayout rootView,
      @NonNull MusicPlayerBasicView album, @NonNull MusicPlayerBottomBarBinding bottom,
      @NonNull RelativeLayout bottomArea, @NonNull TextView currSingerTextView,
      @NonNull TextView currSongTextView, @NonNull RelativeLayout playerView,
      @NonNull RelativeLayout topBar, @NonNull LinearLayout viewNumber) {
    this.rootView = rootView;
    this.album = album;
    this.bottom = bottom;
    this.bottomArea = bottomArea;
    this.currSingerTextView = currSingerTextView;
    this.currSongTextView = currSongTextView;
    this.playerView = playerView;
    this.topBar = topBar;
    this.viewNumber = viewNumber;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MusicPlayerPanelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MusicPlayerPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.music_player_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MusicPlayerPanelBinding bind(@NonNull View rootView) {
    // Each lookup first records the field name reported if that view is missing.
    String missingId;
    missingId: {
      missingId = "album";
      MusicPlayerBasicView album = rootView.findViewById(R.id.album);
      if (album == null) {
        break missingId;
      }

      missingId = "bottom";
      // Typed as a plain View because it is only handed to the nested bind, which does its own
      // cast to RelativeLayout.
      View bottom = rootView.findViewById(R.id.bottom);
      if (bottom == null) {
        break missingId;
      }
      // Throws its own NullPointerException if a button is missing inside bottom, and that message
      // names the inner field, e.g. "prevbtn" rather than "bottom", so the message alone does not
      // show which level failed.
      MusicPlayerBottomBarBinding bindingBottom = MusicPlayerBottomBarBinding.bind(bottom);

      // The nested binding is already built when the later lookups run, so a missing bottomArea
      // still discards it and throws.
      missingId = "bottomArea";
      RelativeLayout bottomArea = rootView.findViewById(R.id.bottomArea);
      if (bottomArea == null) {
        break missingId;
      }

      missingId = "currSingerTextView";
      TextView currSingerTextView = rootView.findViewById(R.id.currSingerTextView);
      if (currSingerTextView == null) {
        break missingId;
      }

      missingId = "currSongTextView";
      TextView currSongTextView = rootView.findViewById(R.id.currSongTextView);
      if (currSongTextView == null) {
        break missingId;
      }

      missingId = "playerView";
      RelativeLayout playerView = rootView.findViewById(R.id.playerView);
      if (playerView == null) {
        break missingId;
      }

      missingId = "topBar";
      RelativeLayout topBar = rootView.findViewById(R.id.topBar);
      if (topBar == null) {
        break missingId;
      }

      missingId = "viewNumber";
      LinearLayout viewNumber = rootView.findViewById(R.id.viewNumber);
      if (viewNumber == null) {
        break missingId;
      }

      // bindingBottom, not the raw bottom view, is stored, so callers get typed access to the
      // bar's buttons.
      return new MusicPlayerPanelBinding((RelativeLayout) rootView, album, bindingBottom,
          bottomArea, currSingerTextView, currSongTextView, playerView, topBar, viewNumber);
    }
    // Example: with album and bottom found but no bottomArea, the message ends "bottomArea".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
