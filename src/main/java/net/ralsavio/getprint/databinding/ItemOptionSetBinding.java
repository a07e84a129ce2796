/*
 * Wraps the item_option_set layout, exposing its root LinearLayout, one Switch and one TextView as
 * final fields. Each inflate overload produces the view tree and passes it to bind. bind is the
 * only route to the private constructor and succeeds only when both children are present.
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

public final class ItemOptionSetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch swOptionSetActive;

  @NonNull
  public final TextView tvOptionSetName;

  private ItemOptionSetBinding(@NonNull LinearLayout rootView,
      @NonNull Switch swOptionSetActive, @NonNull TextView tvOptionSetName) {
    this.rootView = rootView;
    this.swOptionSetActive = swOptionSetActive;
    this.tvOptionSetName = tvOptionSetName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOptionSetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOptionSetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root layout parameters suited to
    // that parent; the explicit addView then attaches it only on request.
    View root = inflater.inflate(R.layout.item_option_set, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOptionSetBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // With two lookups there are two ways to fail. A missing swOptionSetActive breaks out before
    // tvOptionSetName is searched, and a missing tvOptionSetName breaks out with id set to its own
    // ID.
    missingId: {
      id = R.id.swOptionSetActive;
      Switch swOptionSetActive = ViewBindings.findChildViewById(rootView, id);
      if (swOptionSetActive == null) {
        break missingId;
      }

      id = R.id.tvOptionSetName;
      TextView tvOptionSetName = ViewBindings.findChildViewById(rootView, id);
      if (tvOptionSetName == null) {
        break missingId;
      }

      return new ItemOptionSetBinding((LinearLayout) rootView, swOptionSetActive, tvOptionSetName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
