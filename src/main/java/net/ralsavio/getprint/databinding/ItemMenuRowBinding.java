/*
 * Binds the item_menu_row layout to typed fields: the root LinearLayout, three Switches and two
 * TextViews. inflate builds the view tree and passes it to bind, which finds each child by ID and
 * only then calls the private constructor, so no instance exists with a field unset. The
 * single-argument inflate is the three-argument one with no parent and no attaching.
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

public final class ItemMenuRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch swAvailable;

  @NonNull
  public final Switch swCollection;

  @NonNull
  public final Switch swDelivery;

  @NonNull
  public final TextView tvMenuItemName;

  @NonNull
  public final TextView tvMenuItemPrice;

  private ItemMenuRowBinding(@NonNull LinearLayout rootView, @NonNull Switch swAvailable,
      @NonNull Switch swCollection, @NonNull Switch swDelivery,
      @NonNull TextView tvMenuItemName, @NonNull TextView tvMenuItemPrice) {
    this.rootView = rootView;
    this.swAvailable = swAvailable;
    this.swCollection = swCollection;
    this.swDelivery = swDelivery;
    this.tvMenuItemName = tvMenuItemName;
    this.tvMenuItemPrice = tvMenuItemPrice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMenuRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMenuRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_menu_row, parent, false);
    // Attaching needs a non-null parent, so the caller must pass one whenever attachToParent is
    // true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMenuRowBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // Lookups run in a fixed order and stop at the first miss. If swAvailable and swCollection
    // exist but swDelivery does not, the break leaves id at R.id.swDelivery and the two TextViews
    // are not looked up.
    missingId: {
      id = R.id.swAvailable;
      Switch swAvailable = ViewBindings.findChildViewById(rootView, id);
      if (swAvailable == null) {
        break missingId;
      }

      id = R.id.swCollection;
      Switch swCollection = ViewBindings.findChildViewById(rootView, id);
      if (swCollection == null) {
        break missingId;
      }

      id = R.id.swDelivery;
      Switch swDelivery = ViewBindings.findChildViewById(rootView, id);
      if (swDelivery == null) {
        break missingId;
      }

      id = R.id.tvMenuItemName;
      TextView tvMenuItemName = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuItemName == null) {
        break missingId;
      }

      id = R.id.tvMenuItemPrice;
      TextView tvMenuItemPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvMenuItemPrice == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so bind only accepts a view that is a LinearLayout; any
      // other root throws ClassCastException here.
      return new ItemMenuRowBinding((LinearLayout) rootView, swAvailable, swCollection, swDelivery,
          tvMenuItemName, tvMenuItemPrice);
    }
    // The message uses the full resource name, of the form package:id/entry, rather than the bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
