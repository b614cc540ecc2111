/*
 * Gives typed access to the image viewer layout: a RelativeLayout root holding an ImageView with
 * ID image_viewer, exposed as imageViewer.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import lornedor.fsudisk.fsmediaplayers.R;

public final class ActivityImageViewerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imageViewer;

  private ActivityImageViewerBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView imageViewer) {
    this.rootView = rootView;
    this.imageViewer = imageViewer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind receives the layout root; with attachToParent true, parent
    // must be non-null and the view is added through addView.
    View root = inflater.inflate(R.layout.activity_image_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageViewerBinding bind(@NonNull View rootView) {
    // The error message uses the field name imageViewer, not the resource ID image_viewer.
    ImageView imageViewer = rootView.findViewById(R.id.image_viewer);
    if (imageViewer == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("imageViewer"));
    }

    // The cast requires the layout's top-level element to be a RelativeLayout.
    return new ActivityImageViewerBinding((RelativeLayout) rootView, imageViewer);
  }
}
