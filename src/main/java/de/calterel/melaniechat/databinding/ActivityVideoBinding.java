/*
 * Gives typed access to the views of the activity_video layout: three buttons, a check box, a text
 * field, three spinners, two text views and a video player. inflate builds the tree and defers to
 * bind. bind looks up all eleven views by id in a fixed order before the private constructor
 * stores them alongside the LinearLayout root. A binding is only returned with every field set; a
 * failed lookup makes bind throw, naming the first absent id.
 */
package de.calterel.melaniechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import de.calterel.melaniechat.R;

public final class ActivityVideoBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the view given to bind, cast to LinearLayout, so the layout's top
   * element must be a LinearLayout or bind throws ClassCastException.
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
  public final MaterialCheckBox cbAudio;

  @NonNull
  public final EditText etPrompt;

  @NonNull
  public final Spinner spDuration;

  @NonNull
  public final Spinner spResolution;

  @NonNull
  public final Spinner spVideoModel;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final VideoView videoView;

  private ActivityVideoBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAbort,
      @NonNull MaterialButton btnDownload, @NonNull MaterialButton btnGo,
      @NonNull MaterialCheckBox cbAudio, @NonNull EditText etPrompt, @NonNull Spinner spDuration,
      @NonNull Spinner spResolution, @NonNull Spinner spVideoModel, @NonNull TextView tvBack,
      @NonNull TextView tvStatus, @NonNull VideoView videoView) {
    this.rootView = rootView;
    this.btnAbort = btnAbort;
    this.btnDownload = btnDownload;
    this.btnGo = btnGo;
    this.cbAudio = cbAudio;
    this.etPrompt = etPrompt;
    this.spDuration = spDuration;
    this.spResolution = spResolution;
    this.spVideoModel = spVideoModel;
    this.tvBack = tvBack;
    this.tvStatus = tvStatus;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload with no parent and no attaching, so the root's layout_ attributes are
    // not applied as layout params until the caller places it in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so it can generate layout params for the root; attachToRoot stays
    // false and the explicit addView below does the attaching, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      // Lookups run in the order below, so when several views are absent only the first in this
      // order is reported; for instance, a layout lacking both spDuration and spVideoModel reports
      // spDuration.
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

      id = R.id.cbAudio;
      MaterialCheckBox cbAudio = ViewBindings.findChildViewById(rootView, id);
      if (cbAudio == null) {
        break missingId;
      }

      id = R.id.etPrompt;
      EditText etPrompt = ViewBindings.findChildViewById(rootView, id);
      if (etPrompt == null) {
        break missingId;
      }

      id = R.id.spDuration;
      Spinner spDuration = ViewBindings.findChildViewById(rootView, id);
      if (spDuration == null) {
        break missingId;
      }

      id = R.id.spResolution;
      Spinner spResolution = ViewBindings.findChildViewById(rootView, id);
      if (spResolution == null) {
        break missingId;
      }

      id = R.id.spVideoModel;
      Spinner spVideoModel = ViewBindings.findChildViewById(rootView, id);
      if (spVideoModel == null) {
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

      id = R.id.videoView;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // Every local here passed its null check, so the binding never holds a null field; the three
      // Spinner parameters share a type, so their order must match the constructor's.
      return new ActivityVideoBinding((LinearLayout) rootView, btnAbort, btnDownload, btnGo, cbAudio,
          etPrompt, spDuration, spResolution, spVideoModel, tvBack, tvStatus, videoView);
    }
    // getResourceName gives a package:id/entry string, for example one ending in id/spDuration for
    // the case above, which the message then appends.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
