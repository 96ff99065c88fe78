/*
 * Binds the views of one assistant message item from the item_msg_assistant layout: four
 * LinearLayout containers and two text views under a LinearLayout root. inflate hands the new tree
 * to bind. bind finds each view by id in turn and either builds the immutable binding from all six
 * or throws with the name of the first id not found.
 */
package de.calterel.melaniechat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.calterel.melaniechat.R;

public final class ItemMsgAssistantBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnRow;

  @NonNull
  public final LinearLayout bubble;

  @NonNull
  public final LinearLayout imgContainer;

  @NonNull
  public final LinearLayout segContainer;

  @NonNull
  public final TextView tvContent;

  @NonNull
  public final TextView tvMeta;

  private ItemMsgAssistantBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnRow,
      @NonNull LinearLayout bubble, @NonNull LinearLayout imgContainer,
      @NonNull LinearLayout segContainer, @NonNull TextView tvContent, @NonNull TextView tvMeta) {
    this.rootView = rootView;
    this.btnRow = btnRow;
    this.bubble = bubble;
    this.imgContainer = imgContainer;
    this.segContainer = segContainer;
    this.tvContent = tvContent;
    this.tvMeta = tvMeta;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgAssistantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgAssistantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when a parent is given; the parent only supplies layout params,
    // and addView below attaches only when asked, which suits callers that attach the item
    // themselves.
    View root = inflater.inflate(R.layout.item_msg_assistant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgAssistantBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      // btnRow, bubble, imgContainer and segContainer are all LinearLayout, so a wrong id here
      // would still type-check; the id set just before each lookup is what keeps the fields
      // matched to their views.
      id = R.id.btnRow;
      LinearLayout btnRow = ViewBindings.findChildViewById(rootView, id);
      if (btnRow == null) {
        break missingId;
      }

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

      id = R.id.segContainer;
      LinearLayout segContainer = ViewBindings.findChildViewById(rootView, id);
      if (segContainer == null) {
        break missingId;
      }

      id = R.id.tvContent;
      TextView tvContent = ViewBindings.findChildViewById(rootView, id);
      if (tvContent == null) {
        break missingId;
      }

      id = R.id.tvMeta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout for this cast; a tree whose top element is another
      // type raises ClassCastException even though every child was found.
      return new ItemMsgAssistantBinding((LinearLayout) rootView, btnRow, bubble, imgContainer,
          segContainer, tvContent, tvMeta);
    }
    // Reached only via a break, with id holding the failed lookup's id, for example
    // R.id.segContainer if the first three were found; its resource name goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
