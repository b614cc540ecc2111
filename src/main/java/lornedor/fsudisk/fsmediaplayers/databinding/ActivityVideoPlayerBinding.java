/*
 * Binds the video player layout: a RelativeLayout root with a SurfaceView, a SeekBar, play and
 * close buttons, rate, time and title text views, a ProgressBar and four LinearLayout containers.
 * bind finds all thirteen children by ID in a fixed order and builds the binding only when each is
 * present. Otherwise it throws NullPointerException with the field name of the first missing view.
 * inflate always creates the layout unattached and adds it to the parent itself when asked.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import lornedor.fsudisk.fsmediaplayers.R;

public final class ActivityVideoPlayerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The field has the same name as the widget class, so code using the binding reaches it as
   * binding.SeekBar.
   */
  @NonNull
  public final SeekBar SeekBar;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnPlay;

  @NonNull
  public final TextView downloadRate;

  @NonNull
  public final LinearLayout linearLayout1;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final LinearLayout linearLayoutBack;

  @NonNull
  public final LinearLayout linearLayoutBuffer;

  @NonNull
  public final TextView loadRate;

  @NonNull
  public final TextView playTime;

  @NonNull
  public final TextView playTitle;

  @NonNull
  public final ProgressBar probar;

  @NonNull
  public final SurfaceView surface;

  /**
   * Private: only bind creates instances, after all thirteen lookups have succeeded.
   */
  private ActivityVideoPlayerBinding(@NonNull RelativeLayout rootView,
      @NonNull SeekBar SeekBar, @NonNull Button btnClose, @NonNull Button btnPlay,
      @NonNull TextView downloadRate, @NonNull LinearLayout linearLayout1,
      @NonNull LinearLayout linearLayout2, @NonNull LinearLayout linearLayoutBack,
      @NonNull LinearLayout linearLayoutBuffer, @NonNull TextView loadRate,
      @NonNull TextView playTime, @NonNull TextView playTitle, @NonNull ProgressBar probar,
      @NonNull SurfaceView surface) {
    this.rootView = rootView;
    this.SeekBar = SeekBar;
    this.btnClose = btnClose;
    this.btnPlay = btnPlay;
    this.downloadRate = downloadRate;
    this.linearLayout1 = linearLayout1;
    this.linearLayout2 = linearLayout2;
    this.linearLayoutBack = linearLayoutBack;
    this.linearLayoutBuffer = linearLayoutBuffer;
    this.loadRate = loadRate;
    this.playTime = playTime;
    this.playTitle = playTitle;
    this.probar = probar;
    this.surface = surface;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the layout root, not the parent, reaches bind; parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_video_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoPlayerBinding bind(@NonNull View rootView) {
    // Each missing view leaves the block with the name of the binding field it belongs to.
    String missingId;
    missingId: {
      // The local variable shares its name with the SeekBar class. Later in this block, a plain
      // SeekBar used as an expression means this variable, so static members of the class would
      // need the full name android.widget.SeekBar.
      SeekBar SeekBar = rootView.findViewById(R.id.SeekBar);
      if (SeekBar == null) {
        missingId = "SeekBar";
        break missingId;
      }

      Button btnClose = rootView.findViewById(R.id.btnClose);
      if (btnClose == null) {
        missingId = "btnClose";
        break missingId;
      }

      Button btnPlay = rootView.findViewById(R.id.btnPlay);
      if (btnPlay == null) {
        missingId = "btnPlay";
        break missingId;
      }

      // Snake-case IDs such as download_rate map to camelCase fields, and the error message uses
      // the field form, for example "downloadRate".
      TextView downloadRate = rootView.findViewById(R.id.download_rate);
      if (downloadRate == null) {
        missingId = "downloadRate";
        break missingId;
      }

      LinearLayout linearLayout1 = rootView.findViewById(R.id.linearLayout1);
      if (linearLayout1 == null) {
        missingId = "linearLayout1";
        break missingId;
      }

      LinearLayout linearLayout2 = rootView.findViewById(R.id.linearLayout2);
      if (linearLayout2 == null) {
        missingId = "linearLayout2";
        break missingId;
      }

      LinearLayout linearLayoutBack = rootView.findViewById(R.id.linearLayoutBack);
      if (linearLayoutBack == null) {
        missingId = "linearLayoutBack";
        break missingId;
      }

      LinearLayout linearLayoutBuffer = rootView.findViewById(R.id.linearLayoutBuffer);
      if (linearLayoutBuffer == null) {
        missingId = "linearLayoutBuffer";
        break missingId;
      }

      TextView loadRate = rootView.findViewById(R.id.load_rate);
      if (loadRate == null) {
        missingId = "loadRate";
        break missingId;
      }

      TextView playTime = rootView.findViewById(R.id.play_time);
      if (playTime == null) {
        missingId = "playTime";
        break missingId;
      }

      TextView playTitle = rootView.findViewById(R.id.play_title);
      if (playTitle == null) {
        missingId = "playTitle";
        break missingId;
      }

      ProgressBar probar = rootView.findViewById(R.id.probar);
      if (probar == null) {
        missingId = "probar";
        break missingId;
      }

      // Checked last, so it is reported only when every earlier view is present.
      SurfaceView surface = rootView.findViewById(R.id.surface);
      if (surface == null) {
        missingId = "surface";
        break missingId;
      }

      // The cast requires a RelativeLayout at the top of the layout, otherwise ClassCastException
      // is thrown.
      return new ActivityVideoPlayerBinding((RelativeLayout) rootView, SeekBar, btnClose, btnPlay,
          downloadRate, linearLayout1, linearLayout2, linearLayoutBack, linearLayoutBuffer,
          loadRate, playTime, playTitle, probar, surface);
    }
    // Reached only by a break from the block above, so missingId always holds a field name here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
