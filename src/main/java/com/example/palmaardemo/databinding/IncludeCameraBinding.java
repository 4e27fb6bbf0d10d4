// Written as the view binding compiler would generate it for layout include_camera.
package com.example.palmaardemo.databinding;

import android.view.TextureView;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * The included camera layout is a lone TextureView, so the root and textureView are one and the
 * same view.
 */
public final class IncludeCameraBinding implements ViewBinding {
  @NonNull
  private final TextureView rootView;

  @NonNull
  public final TextureView textureView;

  private IncludeCameraBinding(@NonNull TextureView rootView, @NonNull TextureView textureView) {
    this.rootView = rootView;
    this.textureView = textureView;
  }

  @Override
  @NonNull
  public TextureView getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeCameraBinding bind(@NonNull View rootView) {
    // Explicit check, since @NonNull alone does not stop a null passed from Java.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // A view of another type under the include's id makes this cast throw ClassCastException.
    TextureView textureView = (TextureView) rootView;
    return new IncludeCameraBinding((TextureView) rootView, textureView);
  }
}
