/*
 * Gives typed access to the FrameLayout root of the player layout and its single FrameLayout child
 * with ID container, and throws NullPointerException when that child is absent.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.FrameLayout;

import lornedor.fsudisk.fsmediaplayers.R;

public final class ActivityFsmediaplayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  private ActivityFsmediaplayerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout container) {
    this.rootView = rootView;
    this.container = container;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFsmediaplayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFsmediaplayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the returned view is the layout root itself; when
    // attachToParent is true, the parent must be non-null and receives the view through addView.
    View root = inflater.inflate(R.layout.activity_fsmediaplayer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFsmediaplayerBinding bind(@NonNull View rootView) {
    // With only one required view there is no labelled block; a missing child is reported directly
    // by its field name.
    FrameLayout container = rootView.findViewById(R.id.container);
    if (container == null) {
      throw new NullPointerException("Missing required view with ID: ".concat("container"));
    }

    // The root is cast to FrameLayout, so the layout's top-level element must be one.
    return new ActivityFsmediaplayerBinding((FrameLayout) rootView, container);
  }
}
