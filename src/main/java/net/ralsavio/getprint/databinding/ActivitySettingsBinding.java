/*
 * Holds typed references to the views of the settings layout, so callers reach its buttons, text
 * fields, radio buttons and groups, rows, switches, toolbar and labels without casting. Either
 * inflate overload builds the tree from R.layout.activity_settings and hands the root to bind.
 * bind looks up each id under that root in a fixed order and passes all thirty-seven views to the
 * private constructor. The first id that cannot be found ends the lookup and becomes the text of a
 * NullPointerException, so a binding either has every field filled or is not created at all. Every
 * field is final and is set once, in the constructor.
 */
package net.ralsavio.getprint.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.ralsavio.getprint.R;

/**
 * Implements ViewBinding, so generic code can ask this binding for its root through getRoot
 * without knowing the concrete layout.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The outermost view of the layout, reachable only through getRoot. bind casts it to
   * LinearLayout, so a layout whose root is another type fails there with a ClassCastException
   * rather than with a missing-id message.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * None of the nine Button fields gets a listener from this class; click handling has to be
   * attached by whoever holds the binding.
   */
  @NonNull
  public final Button btnCheckPrinter;

  @NonNull
  public final Button btnCheckUpdate;

  @NonNull
  public final Button btnChooseBt;

  @NonNull
  public final Button btnDisconnect;

  @NonNull
  public final Button btnRefreshSettings;

  @NonNull
  public final Button btnSaveNet;

  @NonNull
  public final Button btnSavePoll;

  @NonNull
  public final Button btnSaveStoreInfo;

  @NonNull
  public final Button btnTestPrint;

  /**
   * This class does no parsing or validation of what the user types into these EditText fields,
   * including the host, port and poll interval fields; their text is read as is.
   */
  @NonNull
  public final EditText etNetHost;

  @NonNull
  public final EditText etNetPort;

  @NonNull
  public final EditText etPollInterval;

  @NonNull
  public final EditText etStoreAddress;

  @NonNull
  public final EditText etStoreName;

  @NonNull
  public final EditText etStorePhone;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Radio buttons are exposed one by one as well as through rgPaper and rgPrinterType, so a caller
   * can test a single button or read a group's checked id. Which button sits in which group is set
   * by the layout, not here.
   */
  @NonNull
  public final RadioButton rbBluetooth;

  @NonNull
  public final RadioButton rbBuiltIn;

  @NonNull
  public final RadioButton rbNetwork;

  @NonNull
  public final RadioButton rbPaper58;

  @NonNull
  public final RadioButton rbPaper80;

  @NonNull
  public final RadioGroup rgPaper;

  @NonNull
  public final RadioGroup rgPrinterType;

  /**
   * The two rows are typed as LinearLayout, so a whole row can be shown, hidden or changed through
   * one reference. findChildViewById is generic, so the cast to LinearLayout is implicit at the
   * assignment in bind and throws ClassCastException there if the layout declares another type.
   */
  @NonNull
  public final LinearLayout rowBluetooth;

  @NonNull
  public final LinearLayout rowNetwork;

  /**
   * These fields use the platform android.widget.Switch, so the layout must declare that class or
   * a subclass of it for the implicit cast in bind to succeed.
   */
  @NonNull
  public final Switch swAlertSound;

  @NonNull
  public final Switch swAlertVibrate;

  @NonNull
  public final Switch swAutoPrint;

  @NonNull
  public final Switch swStoreOpen;

  /**
   * This is the AppCompat Toolbar, not android.widget.Toolbar; a layout using the platform class
   * would fail the implicit cast in bind.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Each label points at one view in this inflated tree. Inflating the layout again yields new
   * views and needs a new binding, because these references are never refreshed.
   */
  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvBtPrinter;

  @NonNull
  public final TextView tvConnectedName;

  @NonNull
  public final TextView tvConnectedSite;

  @NonNull
  public final TextView tvPrinterStatus;

  @NonNull
  public final TextView tvStoreStatus;

  @NonNull
  public final TextView tvUpdateStatus;

  /**
   * Private, so a binding can only come from inflate or bind, which pass no null view. The
   * constructor only stores its arguments and does no lookups or checks of its own.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnCheckPrinter,
      @NonNull Button btnCheckUpdate, @NonNull Button btnChooseBt, @NonNull Button btnDisconnect,
      @NonNull Button btnRefreshSettings, @NonNull Button btnSaveNet, @NonNull Button btnSavePoll,
      @NonNull Button btnSaveStoreInfo, @NonNull Button btnTestPrint, @NonNull EditText etNetHost,
      @NonNull EditText etNetPort, @NonNull EditText etPollInterval,
      @NonNull EditText etStoreAddress, @NonNull EditText etStoreName,
      @NonNull EditText etStorePhone, @NonNull ProgressBar progressBar,
      @NonNull RadioButton rbBluetooth, @NonNull RadioButton rbBuiltIn,
      @NonNull RadioButton rbNetwork, @NonNull RadioButton rbPaper58, @NonNull RadioButton rbPaper80,
      @NonNull RadioGroup rgPaper, @NonNull RadioGroup rgPrinterType,
      @NonNull LinearLayout rowBluetooth, @NonNull LinearLayout rowNetwork,
      @NonNull Switch swAlertSound, @NonNull Switch swAlertVibrate, @NonNull Switch swAutoPrint,
      @NonNull Switch swStoreOpen, @NonNull Toolbar toolbar, @NonNull TextView tvAppVersion,
      @NonNull TextView tvBtPrinter, @NonNull TextView tvConnectedName,
      @NonNull TextView tvConnectedSite, @NonNull TextView tvPrinterStatus,
      @NonNull TextView tvStoreStatus, @NonNull TextView tvUpdateStatus) {
    this.rootView = rootView;
    this.btnCheckPrinter = btnCheckPrinter;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnChooseBt = btnChooseBt;
    this.btnDisconnect = btnDisconnect;
    this.btnRefreshSettings = btnRefreshSettings;
    this.btnSaveNet = btnSaveNet;
    this.btnSavePoll = btnSavePoll;
    this.btnSaveStoreInfo = btnSaveStoreInfo;
    this.btnTestPrint = btnTestPrint;
    this.etNetHost = etNetHost;
    this.etNetPort = etNetPort;
    this.etPollInterval = etPollInterval;
    this.etStoreAddress = etStoreAddress;
    this.etStoreName = etStoreName;
    this.etStorePhone = etStorePhone;
    this.progressBar = progressBar;
    this.rbBluetooth = rbBluetooth;
    this.rbBuiltIn = rbBuiltIn;
    this.rbNetwork = rbNetwork;
    this.rbPaper58 = rbPaper58;
    this.rbPaper80 = rbPaper80;
    this.rgPaper = rgPaper;
    this.rgPrinterType = rgPrinterType;
    this.rowBluetooth = rowBluetooth;
    this.rowNetwork = rowNetwork;
    this.swAlertSound = swAlertSound;
    this.swAlertVibrate = swAlertVibrate;
    this.swAutoPrint = swAutoPrint;
    this.swStoreOpen = swStoreOpen;
    this.toolbar = toolbar;
    this.tvAppVersion = tvAppVersion;
    this.tvBtPrinter = tvBtPrinter;
    this.tvConnectedName = tvConnectedName;
    this.tvConnectedSite = tvConnectedSite;
    this.tvPrinterStatus = tvPrinterStatus;
    this.tvStoreStatus = tvStoreStatus;
    this.tvUpdateStatus = tvUpdateStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that bind received, cast to LinearLayout; it is the view to place on
    // screen.
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root gets no layout params from a parent
    // and the caller must add it to a window or view itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. With true, LayoutInflater returns the parent rather than
    // the inflated root, and bind would then search the wrong view. Passing parent still lets the
    // root's layout params be built from it.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // parent is dereferenced with no check, so it must be non-null whenever attachToParent is
    // true.
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups run after any attaching, so a missing id still throws even though the root has
    // already been added to parent.
    return bind(root);
  }

  /**
   * Works on any view tree that contains these ids, not only one built by inflate. Views are found
   * by id alone, so their types are checked only by the implicit casts.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Ids are tried in field order. For example, if btnSaveNet is the only absent view, the six
      // lookups before it succeed, id is left holding R.id.btnSaveNet, and the later lookups are
      // never attempted.
      id = R.id.btnCheckPrinter;
      Button btnCheckPrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckPrinter == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdate;
      Button btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnChooseBt;
      Button btnChooseBt = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseBt == null) {
        break missingId;
      }

      id = R.id.btnDisconnect;
      Button btnDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnDisconnect == null) {
        break missingId;
      }

      id = R.id.btnRefreshSettings;
      Button btnRefreshSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshSettings == null) {
        break missingId;
      }

      id = R.id.btnSaveNet;
      Button btnSaveNet = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveNet == null) {
        break missingId;
      }

      id = R.id.btnSavePoll;
      Button btnSavePoll = ViewBindings.findChildViewById(rootView, id);
      if (btnSavePoll == null) {
        break missingId;
      }

      id = R.id.btnSaveStoreInfo;
      Button btnSaveStoreInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveStoreInfo == null) {
        break missingId;
      }

      id = R.id.btnTestPrint;
      Button btnTestPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestPrint == null) {
        break missingId;
      }

      id = R.id.etNetHost;
      EditText etNetHost = ViewBindings.findChildViewById(rootView, id);
      if (etNetHost == null) {
        break missingId;
      }

      id = R.id.etNetPort;
      EditText etNetPort = ViewBindings.findChildViewById(rootView, id);
      if (etNetPort == null) {
        break missingId;
      }

      id = R.id.etPollInterval;
      EditText etPollInterval = ViewBindings.findChildViewById(rootView, id);
      if (etPollInterval == null) {
        break missingId;
      }

      id = R.id.etStoreAddress;
      EditText etStoreAddress = ViewBindings.findChildViewById(rootView, id);
      if (etStoreAddress == null) {
        break missingId;
      }

      id = R.id.etStoreName;
      EditText etStoreName = ViewBindings.findChildViewById(rootView, id);
      if (etStoreName == null) {
        break missingId;
      }

      id = R.id.etStorePhone;
      EditText etStorePhone = ViewBindings.findChildViewById(rootView, id);
      if (etStorePhone == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rbBluetooth;
      RadioButton rbBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (rbBluetooth == null) {
        break missingId;
      }

      id = R.id.rbBuiltIn;
      RadioButton rbBuiltIn = ViewBindings.findChildViewById(rootView, id);
      if (rbBuiltIn == null) {
        break missingId;
      }

      id = R.id.rbNetwork;
      RadioButton rbNetwork = ViewBindings.findChildViewById(rootView, id);
      if (rbNetwork == null) {
        break missingId;
      }

      id = R.id.rbPaper58;
      RadioButton rbPaper58 = ViewBindings.findChildViewById(rootView, id);
      if (rbPaper58 == null) {
        break missingId;
      }

      id = R.id.rbPaper80;
      RadioButton rbPaper80 = ViewBindings.findChildViewById(rootView, id);
      if (rbPaper80 == null) {
        break missingId;
      }

      id = R.id.rgPaper;
      RadioGroup rgPaper = ViewBindings.findChildViewById(rootView, id);
      if (rgPaper == null) {
        break missingId;
      }

      id = R.id.rgPrinterType;
      RadioGroup rgPrinterType = ViewBindings.findChildViewById(rootView, id);
      if (rgPrinterType == null) {
        break missingId;
      }

      id = R.id.rowBluetooth;
      LinearLayout rowBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (rowBluetooth == null) {
        break missingId;
      }

      id = R.id.rowNetwork;
      LinearLayout rowNetwork = ViewBindings.findChildViewById(rootView, id);
      if (rowNetwork == null) {
        break missingId;
      }

      id = R.id.swAlertSound;
      Switch swAlertSound = ViewBindings.findChildViewById(rootView, id);
      if (swAlertSound == null) {
        break missingId;
      }

      id = R.id.swAlertVibrate;
      Switch swAlertVibrate = ViewBindings.findChildViewById(rootView, id);
      if (swAlertVibrate == null) {
        break missingId;
      }

      id = R.id.swAutoPrint;
      Switch swAutoPrint = ViewBindings.findChildViewById(rootView, id);
      if (swAutoPrint == null) {
        break missingId;
      }

      id = R.id.swStoreOpen;
      Switch swStoreOpen = ViewBindings.findChildViewById(rootView, id);
      if (swStoreOpen == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvBtPrinter;
      TextView tvBtPrinter = ViewBindings.findChildViewById(rootView, id);
      if (tvBtPrinter == null) {
        break missingId;
      }

      id = R.id.tvConnectedName;
      TextView tvConnectedName = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectedName == null) {
        break missingId;
      }

      id = R.id.tvConnectedSite;
      TextView tvConnectedSite = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectedSite == null) {
        break missingId;
      }

      id = R.id.tvPrinterStatus;
      TextView tvPrinterStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterStatus == null) {
        break missingId;
      }

      id = R.id.tvStoreStatus;
      TextView tvStoreStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStoreStatus == null) {
        break missingId;
      }

      id = R.id.tvUpdateStatus;
      TextView tvUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateStatus == null) {
        break missingId;
      }

      // Reached only when all thirty-seven lookups returned non-null. The LinearLayout cast of
      // rootView is the last check, so a tree with every id under a root of another type still
      // fails here.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnCheckPrinter, btnCheckUpdate,
          btnChooseBt, btnDisconnect, btnRefreshSettings, btnSaveNet, btnSavePoll, btnSaveStoreInfo,
          btnTestPrint, etNetHost, etNetPort, etPollInterval, etStoreAddress, etStoreName,
          etStorePhone, progressBar, rbBluetooth, rbBuiltIn, rbNetwork, rbPaper58, rbPaper80,
          rgPaper, rgPrinterType, rowBluetooth, rowNetwork, swAlertSound, swAlertVibrate,
          swAutoPrint, swStoreOpen, toolbar, tvAppVersion, tvBtPrinter, tvConnectedName,
          tvConnectedSite, tvPrinterStatus, tvStoreStatus, tvUpdateStatus);
    }
    // getResourceName turns the numeric id into its full resource name, of the form
    // package:id/entry, so a missing btnSaveNet is reported with a name ending in id/btnSaveNet
    // rather than as a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so callers need no try block; if it is not caught, a layout that
    // lacks one of these ids stops the calling code here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
