/*
 * Binds the top shadow layout, which holds one required view with ID shadow. inflate builds the
 * layout, and bind looks that view up under the root and throws a NullPointerException naming it
 * if it is absent.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lornedor.fsudisk.fsmediaplayers.R;

public final class ShadowTopBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final View shadow;

  private ShadowTopBinding(@NonNull View rootView, @NonNull View shadow) {
    this.rootView = rootView;
    this.shadow = shadow;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ShadowTopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShadowTopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left off so that parent only supplies layout parameters; addView below
    // attaches the view when asked to, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.shadow_top, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShadowTopBinding bind(@NonNull View rootView) {
    View shadow = rootView.findViewById(R.id.shadow);
    if (shadow == null) {
      throw new NullPointerException(
          "Missing required view with ID: ".concat("shadow"));
    }

    return new ShadowTopBinding(rootView, shadow);
  }
}
