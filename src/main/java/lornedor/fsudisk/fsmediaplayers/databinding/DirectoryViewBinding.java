/*
 * Binds the directory view layout: a FrameLayout root containing a ListView with ID list1 and a
 * support-library SwipeRefreshLayout with ID swipeLayout. inflate creates the layout unattached
 * and passes its root to bind. bind looks up both views in that order and throws
 * NullPointerException naming the first one that is missing.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.FrameLayout;
import android.widget.ListView;

import lornedor.fsudisk.fsmediaplayers.R;

public final class DirectoryViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ListView list1;

  @NonNull
  public final SwipeRefreshLayout swipeLayout;

  private DirectoryViewBinding(@NonNull FrameLayout rootView, @NonNull ListView list1,
      @NonNull SwipeRefreshLayout swipeLayout) {
    this.rootView = rootView;
    this.list1 = list1;
    this.swipeLayout = swipeLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DirectoryViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DirectoryViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so bind gets the layout's own root; with attachToParent true,
    // parent must be non-null and the view is added through addView.
    View root = inflater.inflate(R.layout.directory_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DirectoryViewBinding bind(@NonNull View rootView) {
    // Each missing view leaves the block with the name of the binding field it belongs to.
    String missingId;
    missingId: {
      // list1 is checked before swipeLayout, so if both are missing only list1 is named in the
      // exception.
      ListView list1 = rootView.findViewById(R.id.list1);
      if (list1 == null) {
        missingId = "list1";
        break missingId;
      }

      SwipeRefreshLayout swipeLayout = rootView.findViewById(R.id.swipeLayout);
      if (swipeLayout == null) {
        missingId = "swipeLayout";
        break missingId;
      }

      // The root is cast to FrameLayout, so the layout's top-level element must be one.
      return new DirectoryViewBinding((FrameLayout) rootView, list1, swipeLayout);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
