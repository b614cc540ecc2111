/*
 * Holds typed references to the views of the privacy agreement layout, whose root is a
 * RelativeLayout, so callers need no findViewById calls or casts. inflate creates the layout and
 * hands its root to bind. bind looks up ten child views by resource ID and builds the binding only
 * when every one of them is present. If a view is missing, it throws NullPointerException naming
 * the binding field, not the resource ID, of the first absent view.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lornedor.fsudisk.fsmediaplayers.R;

public final class ActivityFsmediaPlayerViewPrivacyBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnAgree;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnRefuse;

  @NonNull
  public final LinearLayout linearLayoutBODY;

  @NonNull
  public final LinearLayout linearLayoutBtns;

  @NonNull
  public final LinearLayout linearLayoutHead;

  @NonNull
  public final LinearLayout linearLayoutText;

  @NonNull
  public final LinearLayout linearLayoutTop;

  /**
   * Bound from R.id.text, while textViewPrivacy below comes from R.id.text_view_privacy; the field
   * names are camelCase forms of the IDs.
   */
  @NonNull
  public final TextView text;

  @NonNull
  public final TextView textViewPrivacy;

  /**
   * Private: instances are created only by bind, after every view has been found.
   */
  private ActivityFsmediaPlayerViewPrivacyBinding(@NonNull RelativeLayout rootView,
      @NonNull Button btnAgree, @NonNull Button btnClose, @NonNull Button btnRefuse,
      @NonNull LinearLayout linearLayoutBODY, @NonNull LinearLayout linearLayoutBtns,
      @NonNull LinearLayout linearLayoutHead, @NonNull LinearLayout linearLayoutText,
      @NonNull LinearLayout linearLayoutTop, @NonNull TextView text,
      @NonNull TextView textViewPrivacy) {
    this.rootView = rootView;
    this.btnAgree = btnAgree;
    this.btnClose = btnClose;
    this.btnRefuse = btnRefuse;
    this.linearLayoutBODY = linearLayoutBODY;
    this.linearLayoutBtns = linearLayoutBtns;
    this.linearLayoutHead = linearLayoutHead;
    this.linearLayoutText = linearLayoutText;
    this.linearLayoutTop = linearLayoutTop;
    this.text = text;
    this.textViewPrivacy = textViewPrivacy;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the view is created without a parent and is not
   * attached.
   */
  @NonNull
  public static ActivityFsmediaPlayerViewPrivacyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFsmediaPlayerViewPrivacyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated with attachToRoot false and added by hand afterwards, so the
    // call returns the layout's own root rather than the parent, which is what bind needs. parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_fsmedia_player_view_privacy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFsmediaPlayerViewPrivacyBinding bind(@NonNull View rootView) {
    // Each missing view leaves the block with the name of the binding field it belongs to.
    String missingId;
    // Views are checked in a fixed order, so when several are missing only the first in this order
    // is reported.
    missingId: {
      Button btnAgree = rootView.findViewById(R.id.btnAgree);
      if (btnAgree == null) {
        missingId = "btnAgree";
        break missingId;
      }

      Button btnClose = rootView.findViewById(R.id.btnClose);
      if (btnClose == null) {
        missingId = "btnClose";
        break missingId;
      }

      Button btnRefuse = rootView.findViewById(R.id.btnRefuse);
      if (btnRefuse == null) {
        missingId = "btnRefuse";
        break missingId;
      }

      LinearLayout linearLayoutBODY = rootView.findViewById(R.id.linearLayoutBODY);
      if (linearLayoutBODY == null) {
        missingId = "linearLayoutBODY";
        break missingId;
      }

      LinearLayout linearLayoutBtns = rootView.findViewById(R.id.linearLayoutBtns);
      if (linearLayoutBtns == null) {
        missingId = "linearLayoutBtns";
        break missingId;
      }

      LinearLayout linearLayoutHead = rootView.findViewById(R.id.linearLayoutHead);
      if (linearLayoutHead == null) {
        missingId = "linearLayoutHead";
        break missingId;
      }

      LinearLayout linearLayoutText = rootView.findViewById(R.id.linearLayoutText);
      if (linearLayoutText == null) {
        missingId = "linearLayoutText";
        break missingId;
      }

      LinearLayout linearLayoutTop = rootView.findViewById(R.id.linearLayoutTop);
      if (linearLayoutTop == null) {
        missingId = "linearLayoutTop";
        break missingId;
      }

      TextView text = rootView.findViewById(R.id.text);
      if (text == null) {
        missingId = "text";
        break missingId;
      }

      TextView textViewPrivacy = rootView.findViewById(R.id.text_view_privacy);
      if (textViewPrivacy == null) {
        missingId = "textViewPrivacy";
        break missingId;
      }

      // The cast assumes the layout's top-level element is a RelativeLayout; any other root type
      // throws ClassCastException here.
      return new ActivityFsmediaPlayerViewPrivacyBinding((RelativeLayout) rootView, btnAgree,
          btnClose, btnRefuse, linearLayoutBODY, linearLayoutBtns, linearLayoutHead,
          linearLayoutText, linearLayoutTop, text, textViewPrivacy);
    }
    // Reached only through a break, so missingId is always assigned at this point.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
