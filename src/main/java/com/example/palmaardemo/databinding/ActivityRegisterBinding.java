// Written as the view binding compiler would generate it for layout activity_register.
package com.example.palmaardemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.example.palmaardemo.R;

/**
 * Holds the register screen's back button, tip text and two included camera views, each looked up
 * once when the binding is made.
 */
public final class ActivityRegisterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final IncludeCameraBinding surfaceView;

  @NonNull
  public final IncludeCameraBinding surfaceViewRgb;

  @NonNull
  public final TextView tvTip;

  private ActivityRegisterBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivBack,
      @NonNull IncludeCameraBinding surfaceView, @NonNull IncludeCameraBinding surfaceViewRgb,
      @NonNull TextView tvTip) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.surfaceView = surfaceView;
    this.surfaceViewRgb = surfaceViewRgb;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflating, so the binding's root is the inflated
    // layout, not parent.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so a break leaves id naming the first missing
    // view; only when all four are found does the block return.
    missingId: {
      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.surfaceView;
      View surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }
      // The view with this id is the root of an included camera layout and is wrapped by
      // IncludeCameraBinding.
      IncludeCameraBinding binding_surfaceView = IncludeCameraBinding.bind(surfaceView);

      id = R.id.surfaceViewRgb;
      View surfaceViewRgb = ViewBindings.findChildViewById(rootView, id);
      if (surfaceViewRgb == null) {
        break missingId;
      }
      IncludeCameraBinding binding_surfaceViewRgb = IncludeCameraBinding.bind(surfaceViewRgb);

      id = R.id.tv_tip;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      return new ActivityRegisterBinding((LinearLayout) rootView, ivBack, binding_surfaceView,
          binding_surfaceViewRgb, tvTip);
    }
    // Gives the full resource name, such as com.example.palmaardemo:id/tv_tip, in the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
