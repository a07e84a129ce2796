/*
 * Binds the summary layout, rooted in a LinearLayout, to seven views: four buttons, a LinearLayout
 * container, a progress bar and an AppCompat toolbar. inflate builds R.layout.activity_summary and
 * passes the root to bind. bind looks up each id in field order and constructs the binding only
 * when all seven are present; otherwise it throws with the resource name of the first id that is
 * missing.
 */
package net.ralsavio.getprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.ralsavio.getprint.R;

public final class ActivitySummaryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnDate;

  @NonNull
  public final Button btnNextDay;

  @NonNull
  public final Button btnPrevDay;

  @NonNull
  public final Button btnPrintSummary;

  /**
   * Typed as LinearLayout rather than plain View, so callers can add or remove children through
   * this reference. A container of another type in the layout fails the implicit cast in bind.
   */
  @NonNull
  public final LinearLayout layoutSummary;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * This is the AppCompat Toolbar; a layout declaring the platform android.widget.Toolbar fails
   * the implicit cast in bind.
   */
  @NonNull
  public final Toolbar toolbar;

  private ActivitySummaryBinding(@NonNull LinearLayout rootView, @NonNull Button btnDate,
      @NonNull Button btnNextDay, @NonNull Button btnPrevDay, @NonNull Button btnPrintSummary,
      @NonNull LinearLayout layoutSummary, @NonNull ProgressBar progressBar,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnDate = btnDate;
    this.btnNextDay = btnNextDay;
    this.btnPrevDay = btnPrevDay;
    this.btnPrintSummary = btnPrintSummary;
    this.layoutSummary = layoutSummary;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySummaryBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the returned root is not attached and has no parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflated root, not parent, comes back to be bound.
    // Attaching is done by addView below, which needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_summary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySummaryBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Order matters only for the message. For example, with both btnPrevDay and toolbar absent,
      // id still holds R.id.btnPrevDay at the break, so that is the name reported.
      id = R.id.btnDate;
      Button btnDate = ViewBindings.findChildViewById(rootView, id);
      if (btnDate == null) {
        break missingId;
      }

      id = R.id.btnNextDay;
      Button btnNextDay = ViewBindings.findChildViewById(rootView, id);
      if (btnNextDay == null) {
        break missingId;
      }

      id = R.id.btnPrevDay;
      Button btnPrevDay = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevDay == null) {
        break missingId;
      }

      id = R.id.btnPrintSummary;
      Button btnPrintSummary = ViewBindings.findChildViewById(rootView, id);
      if (btnPrintSummary == null) {
        break missingId;
      }

      id = R.id.layoutSummary;
      LinearLayout layoutSummary = ViewBindings.findChildViewById(rootView, id);
      if (layoutSummary == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The LinearLayout cast of rootView can still
      // throw ClassCastException if the root is of another type.
      return new ActivitySummaryBinding((LinearLayout) rootView, btnDate, btnNextDay, btnPrevDay,
          btnPrintSummary, layoutSummary, progressBar, toolbar);
    }
    // The numeric id is turned back into its package:id/entry resource name, so the message
    // identifies the view rather than printing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
