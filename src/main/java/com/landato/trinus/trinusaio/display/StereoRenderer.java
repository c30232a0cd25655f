/*
 * Shows each decoded frame in a left and a right ImageView, using either a stretched layout or a
 * padded layout chosen by setPadding. init must run first: it stores the views and settings and
 * sets the cached size to -1, so the first display configures the views. Both show methods redo
 * view setup only when the bitmap size changes; frames of a steady size just swap the bitmap. In
 * padded stereo mode each view maps one half of the side-by-side bitmap onto half the screen
 * through an image matrix.
 */
package com.landato.trinus.trinusaio.display;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.landato.trinus.trinusaio.TrinusActivity;

public class StereoRenderer {

	boolean padded;
	TrinusActivity.StreamConfig settings;
	ImageView leftView;
	ImageView rightView;

	/**
	 * Size of the last displayed bitmap; -1 forces the next display to reconfigure the views.
	 */
	int bitmapWidth, bitmapHeight;

	private void showUnpadded(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();

		if (width != bitmapWidth || height != bitmapHeight) {
			bitmapWidth = width;
			bitmapHeight = height;

			Log.d("trinusaio", "Bitmap changed " + bitmapWidth + "x" + bitmapHeight + ", No padding, mono " + settings.monoscopic );

			// The right view stays GONE until showPadded makes it visible again, and the check at
			// the end of this method then skips it.
			if (! settings.monoscopic)
				rightView.setVisibility(View.GONE);

			leftView.setScaleType(ImageView.ScaleType.FIT_XY);
			rightView.setScaleType(ImageView.ScaleType.FIT_XY);
			
		}

		leftView.setImageBitmap(bmp);
		if (rightView.getVisibility() == View.VISIBLE)
			rightView.setImageBitmap(bmp);
	}

	private void showPadded(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();

		if (width != bitmapWidth || height != bitmapHeight) {
			bitmapWidth = width;
			bitmapHeight = height;

			Log.d("trinusaio", "Bitmap changed " + bitmapWidth + "x" + bitmapHeight + ", padding, mono " + settings.monoscopic );

            leftView.setVisibility(View.VISIBLE);
            rightView.setVisibility(View.VISIBLE);
			
			if (! settings.monoscopic) {
				Matrix leftMatrix = leftView.getImageMatrix();
				// For example, with a 1920x1080 frame on a 2560x1440 screen, the left half of
				// 960x1080 is fitted into 1280x1440. CENTER scales it by 4/3 on both axes, so it
				// fills the target exactly.
				leftMatrix.setRectToRect(new RectF(0, 0, width / 2, height),
						new RectF(0, 0, settings.screenWidth / 2, settings.screenHeight), Matrix.ScaleToFit.CENTER);

				leftView.setScaleType(ImageView.ScaleType.MATRIX);
				leftView.setImageMatrix(leftMatrix);

				Matrix rightMatrix = rightView.getImageMatrix();
				// The same target rect but source columns width/2 to width, so the right view
				// shows only the right half of the frame.
				rightMatrix.setRectToRect(new RectF(width / 2, 0, width, height),
						new RectF(0, 0, settings.screenWidth / 2, settings.screenHeight), Matrix.ScaleToFit.CENTER);

				rightView.setScaleType(ImageView.ScaleType.MATRIX);
				rightView.setImageMatrix(rightMatrix);
			}
		}

		leftView.setImageBitmap(bmp);
		rightView.setImageBitmap(bmp);
	}

	public void setPadding(float horizontal, float vertical) {
		// Clearing the cached size makes the next display reapply scale types and matrices for the
		// new mode.
		bitmapWidth = bitmapHeight = -1;
		
		Log.d("trinusaio", "Padding " + horizontal + "x" + vertical);

		if (horizontal != 0 || vertical != 0) {

			padded = true;

			// shrink both views by half the padding on each axis
			leftView.setScaleX(1 - horizontal / 2);
			// For example, a horizontal padding of 0.2 gives a scale of 1 - 0.1 = 0.9.
			leftView.setScaleY(1 - vertical / 2);

			rightView.setScaleX(1 - horizontal / 2);
			rightView.setScaleY(1 - vertical / 2);

		} else {
			padded = false;

			leftView.setScaleX(1.0f);
			leftView.setScaleY(1.0f);

			rightView.setScaleX(1.0f);
			rightView.setScaleY(1.0f);
		}

	}

	public void display(Bitmap bmp) {
		// padded is set only by setPadding, so init must have run before the first frame.
		if (padded)
			showPadded(bmp);
		else
			showUnpadded(bmp);

		leftView.invalidate();
		rightView.invalidate();
	}
	
	public void init(final ImageView left, final ImageView right,final TrinusActivity.StreamConfig settings) {
		
		this.settings = settings;
		bitmapWidth = bitmapHeight = -1;
		leftView = left;
		rightView = right;

		leftView.setScaleType(ImageView.ScaleType.FIT_XY);
		rightView.setScaleType(ImageView.ScaleType.FIT_XY);

		if (settings.ready) {
				// Layer paints with bitmap filtering are set only when settings.ready is true at
				// init.
				leftView.setLayerPaint(new Paint(Paint.FILTER_BITMAP_FLAG));
				rightView.setLayerPaint(new Paint(Paint.FILTER_BITMAP_FLAG));
		}

		setPadding(settings.horizontalPadding, settings.verticalPadding);
	}

}
