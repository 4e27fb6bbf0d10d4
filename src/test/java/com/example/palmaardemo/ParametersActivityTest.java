/*
 * Checks that ParametersActivity is declared in the manifest with the app theme, and that
 * launching it through that component shows its binding's root as the content view.
 */
package com.example.palmaardemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ParametersActivityTest {

    @Test
    public void startsFromTheManifestAndShowsItsLayout() throws Exception {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), ParametersActivity.class);
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0);
        // The theme comes from the ActivityInfo the package manager builds from the manifest
        // entry, so this fails if the declaration or its theme is missing.
        assertEquals(R.style.Theme_PalnAarDemo, info.getThemeResource());

        // try-with-resources closes the controller, which tears the activity down at the end.
        try (ActivityController<ParametersActivity> controller =
                     Robolectric.buildActivity(ParametersActivity.class, new Intent().setComponent(name)).setup()) {
            ParametersActivity activity = controller.get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            // assertSame requires the content view to be the binding root itself, not a separately
            // inflated copy.
            assertSame(activity.binding.getRoot(), content.getChildAt(0));
            assertTrue(content.getChildAt(0) instanceof LinearLayout);
            // isShown is true only when the view and all its ancestors are visible and attached.
            assertTrue(content.getChildAt(0).isShown());
        }
    }
}
