/*
 * Gives typed access to the views of the form_title layout: a RelativeLayout root plus one
 * ImageView and two TextViews held in final fields. Both inflate overloads build the view tree and
 * hand it to bind. bind looks up each child by ID and either returns a complete instance or throws
 * NullPointerException, so no instance holds a null child.
 */
package lornedor.fsudisk.fsmediaplayers.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.viewbinding.ViewBinding;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lornedor.fsudisk.fsmediaplayers.R;

public final class FormTitleBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView folderMenu;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView textLornedor;

  private FormTitleBinding(@NonNull RelativeLayout rootView, @NonNull ImageView folderMenu,
      @NonNull TextView text, @NonNull TextView textLornedor) {
    this.rootView = rootView;
    this.folderMenu = folderMenu;
    this.text = text;
    this.textLornedor = textLornedor;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater size the root's layout params for
    // parent without adding it. Adding happens below and needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.form_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormTitleBinding bind(@NonNull View rootView) {
    // Each lookup first records the field name reported if that view is missing.
    String missingId;
    missingId: {
      missingId = "folderMenu";
      ImageView folderMenu = rootView.findViewById(R.id.folder_menu);
      if (folderMenu == null) {
        break missingId;
      }

      missingId = "text";
      TextView text = rootView.findViewById(R.id.text);
      if (text == null) {
        break missingId;
      }

      missingId = "textLornedor";
      TextView textLornedor = rootView.findViewById(R.id.text_lornedor);
      if (textLornedor == null) {
        break missingId;
      }

      return new FormTitleBinding((RelativeLayout) rootView, folderMenu, text, textLornedor);
    }
    // Reached only through a break. If folder_menu is found but text is not, the message reads
    // "Missing required view with ID: text", which is the field name rather than the resource ID.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
