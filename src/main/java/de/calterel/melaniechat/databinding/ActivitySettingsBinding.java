/*
 * Holds typed references to the views of the activity_settings layout so callers need no repeated
 * id lookups. Either inflate overload builds the view tree and passes its root to bind. bind finds
 * all sixteen child views by id in a fixed order and hands them, with the root, to the private
 * constructor. Every field is final and set once, so a binding stays tied to the one tree it was
 * made from. If any id is absent, bind throws rather than returning a partial binding.
 */
package de.calterel.melaniechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import de.calterel.melaniechat.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the tree as given to bind; bind casts it to ScrollView, so a layout whose top element
   * is another type fails there with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnBackup;

  @NonNull
  public final MaterialButton btnLang;

  @NonNull
  public final MaterialButton btnLegal;

  @NonNull
  public final MaterialButton btnLicense;

  @NonNull
  public final MaterialButton btnOdDevice;

  @NonNull
  public final MaterialButton btnOdLog;

  @NonNull
  public final MaterialButton btnOrKeySave;

  @NonNull
  public final MaterialButton btnPin;

  @NonNull
  public final MaterialButton btnProfiles;

  @NonNull
  public final MaterialButton btnRestore;

  @NonNull
  public final MaterialButton btnTheme;

  @NonNull
  public final MaterialButton btnUpdate;

  @NonNull
  public final MaterialButton btnVideo;

  @NonNull
  public final EditText etOrKey;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvTotal;

  /**
   * Private, so bind is the only way to get an instance, and it passes each argument only after
   * its lookup returned non-null; the NonNull marks on the fields therefore hold for every
   * instance.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnBackup,
      @NonNull MaterialButton btnLang, @NonNull MaterialButton btnLegal,
      @NonNull MaterialButton btnLicense, @NonNull MaterialButton btnOdDevice,
      @NonNull MaterialButton btnOdLog, @NonNull MaterialButton btnOrKeySave,
      @NonNull MaterialButton btnPin, @NonNull MaterialButton btnProfiles,
      @NonNull MaterialButton btnRestore, @NonNull MaterialButton btnTheme,
      @NonNull MaterialButton btnUpdate, @NonNull MaterialButton btnVideo,
      @NonNull EditText etOrKey, @NonNull TextView tvBack, @NonNull TextView tvTotal) {
    this.rootView = rootView;
    this.btnBackup = btnBackup;
    this.btnLang = btnLang;
    this.btnLegal = btnLegal;
    this.btnLicense = btnLicense;
    this.btnOdDevice = btnOdDevice;
    this.btnOdLog = btnOdLog;
    this.btnOrKeySave = btnOrKeySave;
    this.btnPin = btnPin;
    this.btnProfiles = btnProfiles;
    this.btnRestore = btnRestore;
    this.btnTheme = btnTheme;
    this.btnUpdate = btnUpdate;
    this.btnVideo = btnVideo;
    this.etOrKey = etOrKey;
    this.tvBack = tvBack;
    this.tvTotal = tvTotal;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_ attributes are not turned into layout
    // params; use the three-argument form when a container should supply them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the real parent with attachToRoot false still lets the parent build layout params
    // from the root's attributes; attaching is left to the next step, so the view is added at most
    // once.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // A true attachToParent requires a non-null parent, since addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both overloads end here, so inflated trees and trees supplied by callers are checked the
    // same way.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      // Each lookup sets id first, so at any break id names the view that failed; for example, if
      // btnBackup and btnLang are found but btnLegal is not, the break at the btnLegal check
      // leaves id equal to R.id.btnLegal.
      id = R.id.btnBackup;
      MaterialButton btnBackup = ViewBindings.findChildViewById(rootView, id);
      if (btnBackup == null) {
        break missingId;
      }

      id = R.id.btnLang;
      MaterialButton btnLang = ViewBindings.findChildViewById(rootView, id);
      if (btnLang == null) {
        break missingId;
      }

      id = R.id.btnLegal;
      MaterialButton btnLegal = ViewBindings.findChildViewById(rootView, id);
      if (btnLegal == null) {
        break missingId;
      }

      id = R.id.btnLicense;
      MaterialButton btnLicense = ViewBindings.findChildViewById(rootView, id);
      if (btnLicense == null) {
        break missingId;
      }

      id = R.id.btnOdDevice;
      MaterialButton btnOdDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnOdDevice == null) {
        break missingId;
      }

      id = R.id.btnOdLog;
      MaterialButton btnOdLog = ViewBindings.findChildViewById(rootView, id);
      if (btnOdLog == null) {
        break missingId;
      }

      id = R.id.btnOrKeySave;
      MaterialButton btnOrKeySave = ViewBindings.findChildViewById(rootView, id);
      if (btnOrKeySave == null) {
        break missingId;
      }

      id = R.id.btnPin;
      MaterialButton btnPin = ViewBindings.findChildViewById(rootView, id);
      if (btnPin == null) {
        break missingId;
      }

      id = R.id.btnProfiles;
      MaterialButton btnProfiles = ViewBindings.findChildViewById(rootView, id);
      if (btnProfiles == null) {
        break missingId;
      }

      id = R.id.btnRestore;
      MaterialButton btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.btnTheme;
      MaterialButton btnTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnTheme == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.btnVideo;
      MaterialButton btnVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnVideo == null) {
        break missingId;
      }

      id = R.id.etOrKey;
      EditText etOrKey = ViewBindings.findChildViewById(rootView, id);
      if (etOrKey == null) {
        break missingId;
      }

      id = R.id.tvBack;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tvTotal;
      TextView tvTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvTotal == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded; the argument order must match the
      // constructor's parameter order, because thirteen parameters share the type MaterialButton
      // and a swap would still compile.
      return new ActivitySettingsBinding((ScrollView) rootView, btnBackup, btnLang, btnLegal,
          btnLicense, btnOdDevice, btnOdLog, btnOrKeySave, btnPin, btnProfiles, btnRestore,
          btnTheme, btnUpdate, btnVideo, etOrKey, tvBack, tvTotal);
    }
    // Turns the numeric id into its resource name, of the form package:id/entry, so the message
    // names the layout element, such as id/btnLegal in the earlier example.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
