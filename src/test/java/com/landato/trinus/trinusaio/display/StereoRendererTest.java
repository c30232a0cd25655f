/*
 * Checks StereoRenderer on two ImageViews laid out as the halves of an 800x400 screen with a
 * 200x100 frame. show builds StreamConfig by hand as startVideo would, and the tests then inspect
 * each view's scale, scale type, visibility, drawable and image matrix.
 */
package com.landato.trinus.trinusaio.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.landato.trinus.trinusaio.TrinusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StereoRendererTest {
    ImageView left = new ImageView(RuntimeEnvironment.getApplication());
    ImageView right = new ImageView(RuntimeEnvironment.getApplication());
    Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);

    void show(boolean monoscopic, float padding) {
        TrinusActivity.StreamConfig config = new TrinusActivity.StreamConfig();
        config.monoscopic = monoscopic;
        config.horizontalPadding = config.verticalPadding = padding;
        config.screenWidth = 800;
        config.screenHeight = 400;
        config.ready = true;
        // Layout gives each view its 400x400 size without a window, so mapped points can be
        // checked in view coordinates.
        left.layout(0, 0, 400, 400);
        right.layout(400, 0, 800, 400);
        StereoRenderer renderer = new StereoRenderer();
        renderer.init(left, right, config);
        renderer.display(frame);
    }

    /**
     * Where a frame point lands in the view after the view's image matrix.
     */
    float[] mapped(ImageView view, float x, float y) {
        float[] point = { x, y };
        view.getImageMatrix().mapPoints(point);
        return point;
    }

    @Test
    public void paddedStereoMapsEachHalfToItsEye() {
        show(false, 0.2f);
        // Padding 0.2 scales each view to 1 - 0.2 / 2 = 0.9.
        assertEquals(0.9f, left.getScaleX(), 0);
        assertEquals(0.9f, right.getScaleY(), 0);
        assertEquals(ImageView.ScaleType.MATRIX, right.getScaleType());
        // The centre of each half lands at the centre of its eye's 400x400 half of the screen.
        assertEquals(200, mapped(left, 50, 50)[0], 0.01);
        assertEquals(200, mapped(right, 150, 50)[0], 0.01);
        assertEquals(200, mapped(right, 150, 50)[1], 0.01);
    }

    @Test
    public void monoscopicShowsWholeFrameToBothEyes() {
        for (float padding : new float[] { 0, 0.2f }) {
            show(true, padding);
            assertEquals(View.VISIBLE, right.getVisibility());
            assertEquals(ImageView.ScaleType.FIT_XY, right.getScaleType());
            assertSame(frame, ((BitmapDrawable) right.getDrawable()).getBitmap());
            // Padding 0 gives scale 1 and 0.2 gives 0.9, as in stereo.
            assertEquals(1 - padding / 2, left.getScaleX(), 0);
        }
    }

    @Test
    public void unpaddedStereoGivesLeftViewWholeWidth() {
        show(false, 0);
        // With no padding the right view is hidden and the left one stretches the whole frame.
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(ImageView.ScaleType.FIT_XY, left.getScaleType());
        assertSame(frame, ((BitmapDrawable) left.getDrawable()).getBitmap());
    }
}
