/*
 * Binds the setup layout, whose root is a ScrollView, to six typed views: a sign-in button, three
 * text inputs, a progress bar and an error label. The inflate overloads build
 * R.layout.activity_setup and pass its root to bind. bind finds each id under that root and either
 * builds the binding with all six views or throws, naming the first id it could not find.
 */
package net.ralsavio.getprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.ralsavio.getprint.R;

public final class ActivitySetupBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnSignIn;

  @NonNull
  public final EditText editPassword;

  @NonNull
  public final EditText editSite;

  @NonNull
  public final EditText editUsername;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView textError;

  /**
   * Private, so bind is the only path in, and it passes the constructor no null view; the
   * constructor just stores them.
   */
  private ActivitySetupBinding(@NonNull ScrollView rootView, @NonNull Button btnSignIn,
      @NonNull EditText editPassword, @NonNull EditText editSite, @NonNull EditText editUsername,
      @NonNull ProgressBar progress, @NonNull TextView textError) {
    this.rootView = rootView;
    this.btnSignIn = btnSignIn;
    this.editPassword = editPassword;
    this.editSite = editSite;
    this.editUsername = editUsername;
    this.progress = progress;
    this.textError = textError;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflated ScrollView is returned and bound, not parent.
    // parent must be non-null when attachToParent is true, because it is used with no check.
    View root = inflater.inflate(R.layout.activity_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups follow field order and stop at the first miss. If both editSite and textError were
      // absent, the message would name editSite and textError would never be searched.
      id = R.id.btnSignIn;
      Button btnSignIn = ViewBindings.findChildViewById(rootView, id);
      if (btnSignIn == null) {
        break missingId;
      }

      id = R.id.editPassword;
      EditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.editSite;
      EditText editSite = ViewBindings.findChildViewById(rootView, id);
      if (editSite == null) {
        break missingId;
      }

      id = R.id.editUsername;
      EditText editUsername = ViewBindings.findChildViewById(rootView, id);
      if (editUsername == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.textError;
      TextView textError = ViewBindings.findChildViewById(rootView, id);
      if (textError == null) {
        break missingId;
      }

      // The ScrollView cast is the final check, so a root of another type throws
      // ClassCastException even when all six ids were found.
      return new ActivitySetupBinding((ScrollView) rootView, btnSignIn, editPassword, editSite,
          editUsername, progress, textError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
