/*
 * Binds the three views of the item_msg_user layout, a bubble container, an image container and a
 * text view, under a FrameLayout root. inflate produces the tree and calls bind. bind either finds
 * all three by id and builds the binding or throws, naming the first one it could not find.
 */
package de.calterel.melaniechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.calterel.melaniechat.R;

public final class ItemMsgUserBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to FrameLayout; getRoot returns this same object, so callers get
   * back the view they inflated or bound.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final LinearLayout imgContainer;

  @NonNull
  public final TextView tvContent;

  private ItemMsgUserBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bubble,
      @NonNull LinearLayout imgContainer, @NonNull TextView tvContent) {
    this.rootView = rootView;
    this.bubble = bubble;
    this.imgContainer = imgContainer;
    this.tvContent = tvContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false and a non-null parent, the returned root has layout params from
    // that parent but no parent of its own yet, so the caller must add it; with true, parent must
    // be non-null.
    View root = inflater.inflate(R.layout.item_msg_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgUserBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      // If bubble is found but imgContainer is not, the break leaves id as R.id.imgContainer and
      // the exception below names that id; tvContent is then never looked up.
      id = R.id.bubble;
      LinearLayout bubble = ViewBindings.findChildViewById(rootView, id);
      if (bubble == null) {
        break missingId;
      }

      id = R.id.imgContainer;
      LinearLayout imgContainer = ViewBindings.findChildViewById(rootView, id);
      if (imgContainer == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      return new ItemMsgUserBinding((FrameLayout) rootView, bubble, imgContainer, tvContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
