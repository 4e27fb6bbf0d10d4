// Written as the view binding compiler would generate it for layout palm_active_main.
package com.example.palmaardemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.example.palmaardemo.R;

/**
 * Holds the main palm screen's two buttons, the success and failure result panels, the user name
 * text and two included camera views; all seven are found once in bind.
 */
public final class PalmActiveMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btClear;

  @NonNull
  public final Button btEntry;

  @NonNull
  public final LinearLayout rlDetectResultFailure;

  @NonNull
  public final LinearLayout rlDetectResultSuccess;

  @NonNull
  public final IncludeCameraBinding surfaceView;

  @NonNull
  public final IncludeCameraBinding surfaceViewRgb;

  @NonNull
  public final TextView tvUserName;

  private PalmActiveMainBinding(@NonNull LinearLayout rootView, @NonNull Button btClear,
      @NonNull Button btEntry, @NonNull LinearLayout rlDetectResultFailure,
      @NonNull LinearLayout rlDetectResultSuccess, @NonNull IncludeCameraBinding surfaceView,
      @NonNull IncludeCameraBinding surfaceViewRgb, @NonNull TextView tvUserName) {
    this.rootView = rootView;
    this.btClear = btClear;
    this.btEntry = btEntry;
    this.rlDetectResultFailure = rlDetectResultFailure;
    this.rlDetectResultSuccess = rlDetectResultSuccess;
    this.surfaceView = surfaceView;
    this.surfaceViewRgb = surfaceViewRgb;
    this.tvUserName = tvUserName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PalmActiveMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PalmActiveMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the binding wraps the layout's own root; the manual addView
    // then needs a non-null parent.
    View root = inflater.inflate(R.layout.palm_active_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PalmActiveMainBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run in field order and stop at the first miss; id then holds that view's id for
    // the error message below.
    missingId: {
      id = R.id.bt_clear;
      Button btClear = ViewBindings.findChildViewById(rootView, id);
      if (btClear == null) {
        break missingId;
      }

      id = R.id.bt_entry;
      Button btEntry = ViewBindings.findChildViewById(rootView, id);
      if (btEntry == null) {
        break missingId;
      }

      id = R.id.rl_detect_result_failure;
      // findChildViewById is generic, so the declared type casts the result; a view of another
      // class under this id fails with ClassCastException.
      LinearLayout rlDetectResultFailure = ViewBindings.findChildViewById(rootView, id);
      if (rlDetectResultFailure == null) {
        break missingId;
      }

      id = R.id.rl_detect_result_success;
      LinearLayout rlDetectResultSuccess = ViewBindings.findChildViewById(rootView, id);
      if (rlDetectResultSuccess == null) {
        break missingId;
      }

      id = R.id.surfaceView;
      View surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }
      // Both camera views reuse the include binding, which only accepts a TextureView.
      IncludeCameraBinding binding_surfaceView = IncludeCameraBinding.bind(surfaceView);

      id = R.id.surfaceViewRgb;
      View surfaceViewRgb = ViewBindings.findChildViewById(rootView, id);
      if (surfaceViewRgb == null) {
        break missingId;
      }
      IncludeCameraBinding binding_surfaceViewRgb = IncludeCameraBinding.bind(surfaceViewRgb);

      id = R.id.tv_user_name;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      // Reached only when all seven views exist; the root cast needs the layout's root to be a
      // LinearLayout.
      return new PalmActiveMainBinding((LinearLayout) rootView, btClear, btEntry,
          rlDetectResultFailure, rlDetectResultSuccess, binding_surfaceView,
          binding_surfaceViewRgb, tvUserName);
    }
    // For example a layout without the clear button fails with the name
    // com.example.palmaardemo:id/bt_clear.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
