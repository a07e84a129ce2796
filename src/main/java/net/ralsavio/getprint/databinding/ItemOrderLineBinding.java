/*
 * Binds the item_order_line layout, turning its root LinearLayout, a nested LinearLayout and two
 * TextViews into final fields. Either inflate overload creates the tree from the layout and passes
 * it to bind. bind is the only place the private constructor is called, so an instance exists only
 * once all three children have been found.
 */
package net.ralsavio.getprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.ralsavio.getprint.R;

public final class ItemOrderLineBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layoutItemOptions;

  @NonNull
  public final TextView tvItemPrice;

  @NonNull
  public final TextView tvItemQtyName;

  private ItemOrderLineBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutItemOptions, @NonNull TextView tvItemPrice,
      @NonNull TextView tvItemQtyName) {
    this.rootView = rootView;
    this.layoutItemOptions = layoutItemOptions;
    this.tvItemPrice = tvItemPrice;
    this.tvItemQtyName = tvItemQtyName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOrderLineBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout attributes are not matched to any container,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOrderLineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_order_line, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOrderLineBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // Lookup order decides the message. When layoutItemOptions and tvItemPrice are present but
    // tvItemQtyName is missing, id ends as R.id.tvItemQtyName and the exception names that view.
    missingId: {
      id = R.id.layoutItemOptions;
      LinearLayout layoutItemOptions = ViewBindings.findChildViewById(rootView, id);
      if (layoutItemOptions == null) {
        break missingId;
      }

      id = R.id.tvItemPrice;
      TextView tvItemPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvItemPrice == null) {
        break missingId;
      }

      id = R.id.tvItemQtyName;
      TextView tvItemQtyName = ViewBindings.findChildViewById(rootView, id);
      if (tvItemQtyName == null) {
        break missingId;
      }

      // The cast requires the bound view itself to be a LinearLayout; otherwise ClassCastException
      // is thrown here instead of the missing-view error.
      return new ItemOrderLineBinding((LinearLayout) rootView, layoutItemOptions, tvItemPrice,
          tvItemQtyName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
