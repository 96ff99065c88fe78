/*
 * Binds the image screen's layout to typed fields: a LinearLayout root holding three buttons, a
 * prompt field, a result image, two spinners and two text views. Callers either inflate the layout
 * through one of the inflate overloads or pass an existing root to bind. Both paths end in bind,
 * which looks up every child by id and builds the object only when all nine are found. Otherwise
 * it fails at once, naming the first missing view.
 */
package de.calterel.melaniechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import de.calterel.melaniechat.R;

public final class ActivityImageBinding implements ViewBinding {
  /**
   * The root is private and exposed only through getRoot, typed as LinearLayout because bind casts
   * to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAbort;

  @NonNull
  public final MaterialButton btnDownload;

  @NonNull
  public final MaterialButton btnGo;

  @NonNull
  public final EditText etPrompt;

  @NonNull
  public final ImageView ivResult;

  @NonNull
  public final Spinner spCloudModel;

  @NonNull
  public final Spinner spMode;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvStatus;

  /**
   * The constructor is private, so bind is the only place instances come from, and only after
   * every lookup returned a non-null view.
   */
  private ActivityImageBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAbort,
      @NonNull MaterialButton btnDownload, @NonNull MaterialButton btnGo,
      @NonNull EditText etPrompt, @NonNull ImageView ivResult, @NonNull Spinner spCloudModel,
      @NonNull Spinner spMode, @NonNull TextView tvBack, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnAbort = btnAbort;
    this.btnDownload = btnDownload;
    this.btnGo = btnGo;
    this.etPrompt = etPrompt;
    this.ivResult = ivResult;
    this.spCloudModel = spCloudModel;
    this.spMode = spMode;
    this.tvBack = tvBack;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent and false means no parent layout params are applied and nothing is
    // attached, so the caller must place the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and then added by hand when requested, so
    // attachToParent true needs a non-null parent or addView throws.
    View root = inflater.inflate(R.layout.activity_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be named in the exception.
    int id;
    // Each lookup sets id before searching, so breaking out of the block skips the return and
    // reaches the throw with the failing id.
    missingId: {
      id = R.id.btnAbort;
      MaterialButton btnAbort = ViewBindings.findChildViewById(rootView, id);
      if (btnAbort == null) {
        break missingId;
      }

      id = R.id.btnDownload;
      MaterialButton btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.btnGo;
      MaterialButton btnGo = ViewBindings.findChildViewById(rootView, id);
      if (btnGo == null) {
        break missingId;
      }

      id = R.id.etPrompt;
      EditText etPrompt = ViewBindings.findChildViewById(rootView, id);
      if (etPrompt == null) {
        break missingId;
      }

      id = R.id.ivResult;
      ImageView ivResult = ViewBindings.findChildViewById(rootView, id);
      if (ivResult == null) {
        break missingId;
      }

      id = R.id.spCloudModel;
      Spinner spCloudModel = ViewBindings.findChildViewById(rootView, id);
      if (spCloudModel == null) {
        break missingId;
      }

      id = R.id.spMode;
      Spinner spMode = ViewBindings.findChildViewById(rootView, id);
      if (spMode == null) {
        break missingId;
      }

      id = R.id.tvBack;
      TextView tvBack = ViewBindings.findChildViewById(rootView, id);
      if (tvBack == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityImageBinding((LinearLayout) rootView, btnAbort, btnDownload, btnGo,
          etPrompt, ivResult, spCloudModel, spMode, tvBack, tvStatus);
    }
    // getResourceName turns the numeric id into a readable name; if tvBack is absent, the message
    // names tvBack.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
