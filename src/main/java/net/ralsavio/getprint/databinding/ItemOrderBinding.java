/*
 * Holds typed references to every named view in the item_order layout: the root LinearLayout, two
 * Buttons and nine TextViews. A view tree comes either from inflate, which creates it from the
 * layout, or from a view the caller hands straight to bind. bind resolves all eleven children
 * before calling the private constructor, so a partly bound instance is never created. The first
 * absent child ends the process with a NullPointerException that names it.
 */
package net.ralsavio.getprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.ralsavio.getprint.R;

public final class ItemOrderBinding implements ViewBinding {
  /**
   * The root stays private and is read through getRoot, whose return type is narrowed from View to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPrint;

  @NonNull
  public final Button btnStatus;

  @NonNull
  public final TextView tvCustomer;

  @NonNull
  public final TextView tvOrderNumber;

  @NonNull
  public final TextView tvPayment;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvScheduled;

  @NonNull
  public final TextView tvServiceType;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTotal;

  /**
   * The constructor is private, so bind is the only way to build an instance. Its parameter order
   * must match the argument order in bind's return statement, because many parameters share the
   * TextView type and a swap would still compile.
   */
  private ItemOrderBinding(@NonNull LinearLayout rootView, @NonNull Button btnPrint,
      @NonNull Button btnStatus, @NonNull TextView tvCustomer, @NonNull TextView tvOrderNumber,
      @NonNull TextView tvPayment, @NonNull TextView tvPhone, @NonNull TextView tvScheduled,
      @NonNull TextView tvServiceType, @NonNull TextView tvStatus, @NonNull TextView tvTime,
      @NonNull TextView tvTotal) {
    this.rootView = rootView;
    this.btnPrint = btnPrint;
    this.btnStatus = btnStatus;
    this.tvCustomer = tvCustomer;
    this.tvOrderNumber = tvOrderNumber;
    this.tvPayment = tvPayment;
    this.tvPhone = tvPhone;
    this.tvScheduled = tvScheduled;
    this.tvServiceType = tvServiceType;
    this.tvStatus = tvStatus;
    this.tvTime = tvTime;
    this.tvTotal = tvTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes are not resolved against any container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying the parent but passing false lets the LayoutParams match the parent's type while
    // leaving attachment to the check below. That check requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_order, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOrderBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first one missing is reported by its ID.
    int id;
    // Across the eleven lookups, id always holds the ID of the lookup that failed. If every view
    // through tvServiceType is found but tvStatus is absent, the break leaves id at R.id.tvStatus,
    // and tvTime and tvTotal are skipped.
    missingId: {
      id = R.id.btnPrint;
      Button btnPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnPrint == null) {
        break missingId;
      }

      id = R.id.btnStatus;
      Button btnStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnStatus == null) {
        break missingId;
      }

      id = R.id.tvCustomer;
      TextView tvCustomer = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomer == null) {
        break missingId;
      }

      id = R.id.tvOrderNumber;
      TextView tvOrderNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderNumber == null) {
        break missingId;
      }

      id = R.id.tvPayment;
      TextView tvPayment = ViewBindings.findChildViewById(rootView, id);
      if (tvPayment == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tvScheduled;
      TextView tvScheduled = ViewBindings.findChildViewById(rootView, id);
      if (tvScheduled == null) {
        break missingId;
      }

      id = R.id.tvServiceType;
      TextView tvServiceType = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceType == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvTotal;
      TextView tvTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvTotal == null) {
        break missingId;
      }

      return new ItemOrderBinding((LinearLayout) rootView, btnPrint, btnStatus, tvCustomer,
          tvOrderNumber, tvPayment, tvPhone, tvScheduled, tvServiceType, tvStatus, tvTime, tvTotal);
    }
    // getResourceName turns the numeric ID into its package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
