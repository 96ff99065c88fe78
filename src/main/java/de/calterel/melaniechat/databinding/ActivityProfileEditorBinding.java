/*
 * Binds the profile editor layout to typed fields. `inflate` builds the tree from
 * `R.layout.activity_profile_editor`, and `bind` finds ten child views by id, throwing
 * `NullPointerException` with the resource name of the first absent one. Unlike the other screens,
 * the root is a `ScrollView`, so `getRoot` returns that type and `bind` casts to it. The fields
 * cover four text inputs, a `SeekBar` with a label, a `Spinner`, a title and two buttons; filling
 * and reading them is left to the caller.
 */
package de.calterel.melaniechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import de.calterel.melaniechat.R;

/**
 * Holds the views of the profile editor.
 */
public final class ActivityProfileEditorBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final EditText etKey;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etSystem;

  @NonNull
  public final EditText etUrl;

  @NonNull
  public final SeekBar sbTemp;

  @NonNull
  public final Spinner spKind;

  @NonNull
  public final TextView tvTemp;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private: reachable only through `bind`, once all ten lookups have succeeded.
   */
  private ActivityProfileEditorBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnDelete, @NonNull MaterialButton btnSave, @NonNull EditText etKey, @NonNull EditText etName, @NonNull EditText etSystem, @NonNull EditText etUrl, @NonNull SeekBar sbTemp, @NonNull Spinner spKind, @NonNull TextView tvTemp, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnSave = btnSave;
    this.etKey = etKey;
    this.etName = etName;
    this.etSystem = etSystem;
    this.etUrl = etUrl;
    this.sbTemp = sbTemp;
    this.spKind = spKind;
    this.tvTemp = tvTemp;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileEditorBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent: the `ScrollView`'s `layout_` attributes give no layout params, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with `attachToRoot` false so the returned view is the `ScrollView` itself. The
    // parent, if any, only shapes its layout params; `addView` attaches it afterwards and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_profile_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileEditorBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    // Lookups follow field order from `btnDelete` to `tvTitle`. The search covers all descendants
    // of `rootView`, so the ids may sit at any depth under the `ScrollView`.
    missingId: {
      id = R.id.btnDelete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.etKey;
      EditText etKey = ViewBindings.findChildViewById(rootView, id);
      if (etKey == null) {
        break missingId;
      }

      id = R.id.etName;
      EditText etName = ViewBindings.findChildViewById(rootView, id);
      if (etName == null) {
        break missingId;
      }

      id = R.id.etSystem;
      EditText etSystem = ViewBindings.findChildViewById(rootView, id);
      if (etSystem == null) {
        break missingId;
      }

      id = R.id.etUrl;
      EditText etUrl = ViewBindings.findChildViewById(rootView, id);
      if (etUrl == null) {
        break missingId;
      }

      id = R.id.sbTemp;
      SeekBar sbTemp = ViewBindings.findChildViewById(rootView, id);
      if (sbTemp == null) {
        break missingId;
      }

      id = R.id.spKind;
      Spinner spKind = ViewBindings.findChildViewById(rootView, id);
      if (spKind == null) {
        break missingId;
      }

      id = R.id.tvTemp;
      TextView tvTemp = ViewBindings.findChildViewById(rootView, id);
      if (tvTemp == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ActivityProfileEditorBinding((ScrollView) rootView, btnDelete, btnSave, etKey, etName, etSystem, etUrl, sbTemp, spKind, tvTemp, tvTitle);
    }
    // Reports the first missing view by full resource name, for example `package:id/etKey` when
    // `etKey` is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
