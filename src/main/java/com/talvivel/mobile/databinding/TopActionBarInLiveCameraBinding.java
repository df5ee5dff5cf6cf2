/*
 * Binds the camera top-bar layout and exposes its close and flash image views; it can be inflated
 * standalone, and ActivityScannerBinding binds it as a nested child through bind.
 */
package com.talvivel.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvivel.mobile.R;

public final class TopActionBarInLiveCameraBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final ImageView closeButton;

  public final ImageView flashButton;

  private TopActionBarInLiveCameraBinding(RelativeLayout rootView, ImageView closeButton,
      ImageView flashButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.flashButton = flashButton;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static TopActionBarInLiveCameraBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static TopActionBarInLiveCameraBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and adding the view afterward means parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.top_action_bar_in_live_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TopActionBarInLiveCameraBinding bind(View rootView) {
    // id holds the last looked-up view id so a missing view can be reported by name.
    int id;
    // The close button is looked up before the flash button. id keeps the id of whichever lookup
    // failed, so the resource name in the exception matches the absent view.
    missingId: {
      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.flash_button;
      ImageView flashButton = ViewBindings.findChildViewById(rootView, id);
      if (flashButton == null) {
        break missingId;
      }

      // The root view must be a RelativeLayout for this cast to succeed.
      return new TopActionBarInLiveCameraBinding((RelativeLayout) rootView, closeButton,
          flashButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
