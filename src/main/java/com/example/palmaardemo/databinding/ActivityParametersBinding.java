// Written as the view binding compiler would generate it for layout activity_parameters.
package com.example.palmaardemo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.example.palmaardemo.R;

/**
 * Binds a layout whose root is a LinearLayout and exposes no child views.
 */
public final class ActivityParametersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ActivityParametersBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityParametersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityParametersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached and then added by hand, so bind receives the layout's root; when
    // attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.activity_parameters, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityParametersBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The cast throws ClassCastException if the inflated root is not a LinearLayout.
    return new ActivityParametersBinding((LinearLayout) rootView);
  }
}
