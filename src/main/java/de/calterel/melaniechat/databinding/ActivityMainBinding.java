/*
 * Binds the chat screen layout to typed fields. `inflate` builds the view tree from
 * `R.layout.activity_main` and hands it to `bind`. `bind` looks up nine child views by id and
 * fails at the first one that is absent. The instance keeps the root `LinearLayout` and the nine
 * views; callers read the public fields and use `getRoot` as the content view. `bind` can also be
 * used alone on a tree inflated elsewhere, as long as its root is a `LinearLayout`.
 */
package de.calterel.melaniechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.button.MaterialButton;

import de.calterel.melaniechat.R;

/**
 * Holds the views of the chat screen: profile and model row, message list, attachment bar and input row.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout attachPreviewBar;

  @NonNull
  public final MaterialButton btnAbort;

  @NonNull
  public final MaterialButton btnAttach;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final EditText etInput;

  @NonNull
  public final RecyclerView rvChat;

  @NonNull
  public final TextView spModel;

  @NonNull
  public final Spinner spProfile;

  @NonNull
  public final TextView tvCost;

  /**
   * Private: instances come only from `bind`, after every view has been found non-null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout attachPreviewBar, @NonNull MaterialButton btnAbort, @NonNull MaterialButton btnAttach, @NonNull MaterialButton btnSend, @NonNull EditText etInput, @NonNull RecyclerView rvChat, @NonNull TextView spModel, @NonNull Spinner spProfile, @NonNull TextView tvCost) {
    this.rootView = rootView;
    this.attachPreviewBar = attachPreviewBar;
    this.btnAbort = btnAbort;
    this.btnAttach = btnAttach;
    this.btnSend = btnSend;
    this.etInput = etInput;
    this.rvChat = rvChat;
    this.spModel = spModel;
    this.spProfile = spProfile;
    this.tvCost = tvCost;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root's `layout_` attributes produce no layout params and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // `attachToRoot` stays false even when attaching, because `LayoutInflater` would otherwise
    // return the parent instead of the layout's root. A non-null parent still supplies the root's
    // layout params. With `attachToParent` true, `parent` must not be null, or `addView` throws
    // `NullPointerException`.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    // Views are checked in field order, so when several are missing only the first is named in the
    // exception.
    missingId: {
      id = R.id.attachPreviewBar;
      LinearLayout attachPreviewBar = ViewBindings.findChildViewById(rootView, id);
      if (attachPreviewBar == null) {
        break missingId;
      }

      id = R.id.btnAbort;
      MaterialButton btnAbort = ViewBindings.findChildViewById(rootView, id);
      if (btnAbort == null) {
        break missingId;
      }

      id = R.id.btnAttach;
      MaterialButton btnAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnAttach == null) {
        break missingId;
      }

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.etInput;
      EditText etInput = ViewBindings.findChildViewById(rootView, id);
      if (etInput == null) {
        break missingId;
      }

      id = R.id.rvChat;
      RecyclerView rvChat = ViewBindings.findChildViewById(rootView, id);
      if (rvChat == null) {
        break missingId;
      }

      id = R.id.spModel;
      TextView spModel = ViewBindings.findChildViewById(rootView, id);
      if (spModel == null) {
        break missingId;
      }

      id = R.id.spProfile;
      Spinner spProfile = ViewBindings.findChildViewById(rootView, id);
      if (spProfile == null) {
        break missingId;
      }

      id = R.id.tvCost;
      TextView tvCost = ViewBindings.findChildViewById(rootView, id);
      if (tvCost == null) {
        break missingId;
      }

      return new ActivityMainBinding((LinearLayout) rootView, attachPreviewBar, btnAbort, btnAttach, btnSend, etInput, rvChat, spModel, spProfile, tvCost);
    }
    // `getResourceName` gives the full `package:type/entry` name, which makes the message point at
    // the exact view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
