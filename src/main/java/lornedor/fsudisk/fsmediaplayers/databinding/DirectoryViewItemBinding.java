/*
 * Binds one directory list entry: a LinearLayout root with an icon ImageView, a second ImageView
 * with ID item_more, an inner LinearLayout with ID layout_item, and text and title TextViews.
 * inflate builds the layout unattached and adds it to the parent only on request. bind resolves
 * the five children in order and fails with a NullPointerException naming the first missing field.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lornedor.fsudisk.fsmediaplayers.R;

public final class DirectoryViewItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView dviIcon;

  @NonNull
  public final ImageView itemMore;

  @NonNull
  public final LinearLayout layoutItem;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView title;

  /**
   * Private: instances come only from bind, once all five child views are known to be non-null.
   */
  private DirectoryViewItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView dviIcon,
      @NonNull ImageView itemMore, @NonNull LinearLayout layoutItem, @NonNull TextView text,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.dviIcon = dviIcon;
    this.itemMore = itemMore;
    this.layoutItem = layoutItem;
    this.text = text;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DirectoryViewItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the entry with no parent; a list adapter that needs the parent's layout parameters
    // should call the three-argument form instead.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DirectoryViewItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the entry's root; parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.directory_view_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DirectoryViewItemBinding bind(@NonNull View rootView) {
    // Each missing view leaves the block with the name of the binding field it belongs to.
    String missingId;
    missingId: {
      // Snake-case IDs map to camelCase fields: dvi_icon becomes dviIcon, item_more becomes
      // itemMore and layout_item becomes layoutItem, and the error message uses the field form.
      ImageView dviIcon = rootView.findViewById(R.id.dvi_icon);
      if (dviIcon == null) {
        missingId = "dviIcon";
        break missingId;
      }

      ImageView itemMore = rootView.findViewById(R.id.item_more);
      if (itemMore == null) {
        missingId = "itemMore";
        break missingId;
      }

      LinearLayout layoutItem = rootView.findViewById(R.id.layout_item);
      if (layoutItem == null) {
        missingId = "layoutItem";
        break missingId;
      }

      TextView text = rootView.findViewById(R.id.text);
      if (text == null) {
        missingId = "text";
        break missingId;
      }

      TextView title = rootView.findViewById(R.id.title);
      if (title == null) {
        missingId = "title";
        break missingId;
      }

      // The root is cast to LinearLayout, so the entry layout's top-level element must be one; any
      // other type throws ClassCastException.
      return new DirectoryViewItemBinding((LinearLayout) rootView, dviIcon, itemMore, layoutItem,
          text, title);
    }
    // Reached only through a break, so missingId always names the first absent view in lookup
    // order.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
