/*
 * Gives typed access to the music_player_mini_panel layout: eleven child views of five widget
 * types under a RelativeLayout root. inflate builds the tree and passes it to bind, which runs
 * eleven lookups in field order. Each success moves on to the next lookup, the first failure
 * breaks out to a single throw, and only a full set reaches the private constructor. Several IDs
 * here, such as nextbtn, playSeekBar and currSongTextView, also appear in other bindings in this
 * package; this works because every lookup is limited to the subtree under rootView.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lornedor.fsudisk.fsmediaplayers.R;

public final class MusicPlayerMiniPanelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView albumImageView;

  @NonNull
  public final TextView currSingerTextView;

  @NonNull
  public final TextView currSongTextView;

  @NonNull
  public final LinearLayout line2;

  @NonNull
  public final ImageButton nextbtn;

  @NonNull
  public final ImageButton pausebtn;

  @NonNull
  public final SeekBar playSeekBar;

  @NonNull
  public final LinearLayout playctrl;

  @NonNull
  public final ImageButton prevbtn;

  @NonNull
  public final LinearLayout rightDownAppwidget;

  @NonNull
  public final LinearLayout songinfoAppwidget;

  /**
   * Private, so instances come only from bind, and each field is set from a lookup that has
   * already passed its null check.
   */
  private MusicPlayerMiniPanelBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView albumImageView, @NonNull TextView currSingerTextView,
      @NonNull TextView currSongTextView, @NonNull LinearLayout line2,
      @NonNull ImageButton nextbtn, @NonNull ImageButton pausebtn, @NonNull SeekBar playSeekBar,
      @NonNull LinearLayout playctrl, @NonNull ImageButton prevbtn,
      @NonNull LinearLayout rightDownAppwidget, @NonNull LinearLayout songinfoAppwidget) {
    this.rootView = rootView;
    this.albumImageView = albumImageView;
    this.currSingerTextView = currSingerTextView;
    this.currSongTextView = currSongTextView;
    this.line2 = line2;
    this.nextbtn = nextbtn;
    this.pausebtn = pausebtn;
    this.playSeekBar = playSeekBar;
    this.playctrl = playctrl;
    this.prevbtn = prevbtn;
    this.rightDownAppwidget = rightDownAppwidget;
    this.songinfoAppwidget = songinfoAppwidget;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MusicPlayerMiniPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the caller is responsible for adding the
    // returned root to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MusicPlayerMiniPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.music_player_mini_panel, parent, false);
    // Requires a non-null parent when true. The view is added before bind runs, so a failing bind
    // below leaves it already attached to parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MusicPlayerMiniPanelBinding bind(@NonNull View rootView) {
    // Each lookup first records the field name reported if that view is missing.
    String missingId;
    missingId: {
      missingId = "albumImageView";
      ImageView albumImageView = rootView.findViewById(R.id.albumImageView);
      if (albumImageView == null) {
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

      missingId = "line2";
      LinearLayout line2 = rootView.findViewById(R.id.line2);
      if (line2 == null) {
        break missingId;
      }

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

      missingId = "playSeekBar";
      // findViewById's generic result is cast to SeekBar at this assignment, so a view with this
      // ID of another class throws ClassCastException rather than reaching the null check.
      SeekBar playSeekBar = rootView.findViewById(R.id.playSeekBar);
      if (playSeekBar == null) {
        break missingId;
      }

      missingId = "playctrl";
      LinearLayout playctrl = rootView.findViewById(R.id.playctrl);
      if (playctrl == null) {
        break missingId;
      }

      missingId = "prevbtn";
      ImageButton prevbtn = rootView.findViewById(R.id.prevbtn);
      if (prevbtn == null) {
        break missingId;
      }

      missingId = "rightDownAppwidget";
      // right_down_appwidget is the resource ID; the field and the exception use the camel-case
      // name rightDownAppwidget.
      LinearLayout rightDownAppwidget = rootView.findViewById(R.id.right_down_appwidget);
      if (rightDownAppwidget == null) {
        break missingId;
      }

      missingId = "songinfoAppwidget";
      LinearLayout songinfoAppwidget = rootView.findViewById(R.id.songinfo_appwidget);
      if (songinfoAppwidget == null) {
        break missingId;
      }

      // The cast comes after all eleven checks, so a root of another type fails with
      // ClassCastException only once every child is present.
      return new MusicPlayerMiniPanelBinding((RelativeLayout) rootView, albumImageView,
          currSingerTextView, currSongTextView, line2, nextbtn, pausebtn, playSeekBar, playctrl,
          prevbtn, rightDownAppwidget, songinfoAppwidget);
    }
    // Example: if the first seven lookups succeed and playctrl is absent, missingId holds
    // "playctrl", and prevbtn, rightDownAppwidget and songinfoAppwidget are never searched for.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
