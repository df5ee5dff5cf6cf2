/*
 * Inflates or wraps the main-screen layout and exposes its splash image and web view as typed
 * fields. Both inflate overloads feed into bind. bind looks up each required child by id and
 * builds the binding only when every one is found; otherwise it throws, naming the first id it
 * could not find.
 */
package com.talvivel.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.talvivel.mobile.R;

public final class ActivityMainBinding implements ViewBinding {
  private final RelativeLayout rootView;

  public final ImageView splashScreenImage;

  public final WebView webview;

  private ActivityMainBinding(RelativeLayout rootView, ImageView splashScreenImage,
      WebView webview) {
    this.rootView = rootView;
    this.splashScreenImage = splashScreenImage;
    this.webview = webview;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The view is inflated unattached and added by hand only when asked, so parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    // id holds the last looked-up view id so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block with id still holding that lookup's id, so the code
    // after it reports exactly which view was absent; if webview is missing, id equals
    // R.id.webview.
    missingId: {
      id = R.id.splashScreenImage;
      ImageView splashScreenImage = ViewBindings.findChildViewById(rootView, id);
      if (splashScreenImage == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The root view must be a RelativeLayout; any other root type fails this cast.
      return new ActivityMainBinding((RelativeLayout) rootView, splashScreenImage, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
