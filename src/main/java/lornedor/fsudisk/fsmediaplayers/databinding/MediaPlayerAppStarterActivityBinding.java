/*
 * Gives typed access to the media_player_app_starter_activity layout, whose RelativeLayout root
 * holds the appStarter RelativeLayout and the spimage ImageView. Inflation and binding follow one
 * path: inflate builds the tree, then bind checks both children in a fixed order and constructs
 * the instance only when both are present.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lornedor.fsudisk.fsmediaplayers.R;

public final class MediaPlayerAppStarterActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout appStarter;

  @NonNull
  public final ImageView spimage;

  private MediaPlayerAppStarterActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout appStarter, @NonNull ImageView spimage) {
    this.rootView = rootView;
    this.appStarter = appStarter;
    this.spimage = spimage;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediaPlayerAppStarterActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no container to build layout params from, so the root's
    // layout_ attributes are not applied until the root is placed in one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediaPlayerAppStarterActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.media_player_app_starter_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediaPlayerAppStarterActivityBinding bind(@NonNull View rootView) {
    // Each lookup first records the field name reported if that view is missing.
    String missingId;
    missingId: {
      missingId = "appStarter";
      // appStarter is looked up first, so when both children are missing the exception names
      // appStarter.
      RelativeLayout appStarter = rootView.findViewById(R.id.appStarter);
      if (appStarter == null) {
        break missingId;
      }

      missingId = "spimage";
      ImageView spimage = rootView.findViewById(R.id.spimage);
      if (spimage == null) {
        break missingId;
      }

      // The cast succeeds only when the view passed to bind is itself a RelativeLayout; otherwise
      // ClassCastException is thrown after both lookups have passed.
      return new MediaPlayerAppStarterActivityBinding((RelativeLayout) rootView, appStarter,
          spimage);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
