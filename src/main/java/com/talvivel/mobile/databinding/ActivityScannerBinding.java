/*
 * Binds the scanner screen's layout: a camera preview, a graphic overlay, and a nested top action
 * bar that has its own binding. inflate builds the view tree and passes it to bind. bind resolves
 * the children in a fixed order (action bar, overlay, preview) and throws, naming the first id it
 * cannot find.
 */
package com.talvivel.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvivel.mobile.R;
import com.talvivel.mobile.camera.GraphicOverlay;

public final class ActivityScannerBinding implements ViewBinding {
  private final ConstraintLayout rootView;

  /**
   * Holds the nested binding rather than a plain view, so the close and flash buttons are reached
   * as actionBar.closeButton and actionBar.flashButton.
   */
  public final TopActionBarInLiveCameraBinding actionBar;

  public final GraphicOverlay graphicOverlay;

  public final PreviewView previewView;

  private ActivityScannerBinding(ConstraintLayout rootView, TopActionBarInLiveCameraBinding actionBar,
      GraphicOverlay graphicOverlay, PreviewView previewView) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.graphicOverlay = graphicOverlay;
    this.previewView = previewView;
  }

  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ActivityScannerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityScannerBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The layout is inflated unattached and added to parent only when attachToParent is set, so
    // parent must be non-null in that case.
    View root = inflater.inflate(R.layout.activity_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityScannerBinding bind(View rootView) {
    // id holds the last looked-up view id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.action_bar;
      View actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }
      // The nested bind runs before the overlay and preview lookups. A layout lacking both a close
      // button and a preview view therefore fails on the close button, and the exception comes
      // from TopActionBarInLiveCameraBinding rather than from the code below.
      TopActionBarInLiveCameraBinding binding_actionBar = TopActionBarInLiveCameraBinding.bind(actionBar);

      id = R.id.graphic_overlay;
      GraphicOverlay graphicOverlay = ViewBindings.findChildViewById(rootView, id);
      if (graphicOverlay == null) {
        break missingId;
      }

      id = R.id.preview_view;
      PreviewView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      // The root view must be a ConstraintLayout for this cast to succeed.
      return new ActivityScannerBinding((ConstraintLayout) rootView, binding_actionBar,
          graphicOverlay, previewView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
