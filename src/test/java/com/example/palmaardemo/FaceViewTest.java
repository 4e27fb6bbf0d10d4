/*
 * Draws a FaceView into a bitmap and reads single pixels to find where the face rectangle's stroke
 * lands, both plain and mirrored. It also checks how transForm maps a rectangle from camera
 * coordinates into view coordinates.
 */
package com.example.palmaardemo;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceViewTest {

    /**
     * The bitmap matches the view's layout size, so pixel coordinates equal view coordinates.
     * Pixels that are not drawn stay 0, fully transparent.
     */
    private static Bitmap draw(FaceView view) {
        Bitmap bitmap = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void drawsTheFaceRectangleMirroredWhenSet() {
        FaceView view = new FaceView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1000, 500);
        view.setFace(new Rect(100, 100, 300, 300));
        int green = Color.parseColor("#42ed45");

        Bitmap plain = draw(view);
        // Columns 101 and 298 lie just inside the left and right edges of Rect(100, 100, 300,
        // 300), while 99 and 300 lie outside. So the stroke stays within the rectangle's bounds.
        assertEquals(green, plain.getPixel(101, 200));
        assertEquals(green, plain.getPixel(298, 200));
        assertEquals(0, plain.getPixel(99, 200));
        assertEquals(0, plain.getPixel(300, 200));
        assertEquals(0, plain.getPixel(701, 200));

        // Mirroring reflects x across the 1000-pixel width, so 100..300 becomes 700..900 and the
        // edges read at 701 and 898. The old left edge at 101 is then empty.
        view.setMirror(true);
        Bitmap mirrored = draw(view);
        assertEquals(green, mirrored.getPixel(701, 200));
        assertEquals(green, mirrored.getPixel(898, 200));
        assertEquals(0, mirrored.getPixel(699, 200));
        assertEquals(0, mirrored.getPixel(101, 200));
        // Drawing mirrored again does not flip the rectangle back.
        assertEquals(green, draw(view).getPixel(701, 200));
    }

    @Test
    public void transFormTurnsCameraRectsIntoViewRects() {
        FaceView view = new FaceView(RuntimeEnvironment.getApplication());
        // For a 960 by 1280 camera frame, the 100 by 100 rectangle at (100, 50) is expected to
        // come out 200 by 200 at (660, 200).
        List<RectF> rects = view.transForm(List.of(new Rect(100, 50, 200, 150)), 960, 1280);
        assertEquals(new RectF(660, 200, 860, 400), rects.get(0));
    }
}
