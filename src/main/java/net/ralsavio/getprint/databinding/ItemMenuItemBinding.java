/*
 * Gives typed access to the views of the item_menu_item layout: its root LinearLayout, one Switch,
 * two TextViews and one plain View. Both inflate overloads end in bind, and bind is the only
 * caller of the private constructor, so every instance holds all five references and none is null.
 * Callers read the public final fields and hand getRoot to whatever container shows the row.
 */
package net.ralsavio.getprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.ralsavio.getprint.R;

public final class ItemMenuItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch swAvailable;

  @NonNull
  public final TextView tvItemName;

  @NonNull
  public final TextView tvItemPrice;

  @NonNull
  public final View viewDot;

  private ItemMenuItemBinding(@NonNull LinearLayout rootView, @NonNull Switch swAvailable,
      @NonNull TextView tvItemName, @NonNull TextView tvItemPrice, @NonNull View viewDot) {
    this.rootView = rootView;
    this.swAvailable = swAvailable;
    this.tvItemName = tvItemName;
    this.tvItemPrice = tvItemPrice;
    this.viewDot = viewDot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMenuItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMenuItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout attributes become that parent's LayoutParams,
    // while false stops inflate from adding the root; attaching, if asked for, happens just below.
    View root = inflater.inflate(R.layout.item_menu_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMenuItemBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // Each lookup writes its ID into id before testing, so a break leaves id naming the view that
    // failed. For example, with swAvailable and tvItemName found but tvItemPrice absent, the block
    // exits with id equal to R.id.tvItemPrice, and viewDot is never searched.
    missingId: {
      id = R.id.swAvailable;
      Switch swAvailable = ViewBindings.findChildViewById(rootView, id);
      if (swAvailable == null) {
        break missingId;
      }

      id = R.id.tvItemName;
      TextView tvItemName = ViewBindings.findChildViewById(rootView, id);
      if (tvItemName == null) {
        break missingId;
      }

      id = R.id.tvItemPrice;
      TextView tvItemPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvItemPrice == null) {
        break missingId;
      }

      id = R.id.viewDot;
      View viewDot = ViewBindings.findChildViewById(rootView, id);
      if (viewDot == null) {
        break missingId;
      }

      return new ItemMenuItemBinding((LinearLayout) rootView, swAvailable, tvItemName, tvItemPrice,
          viewDot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
