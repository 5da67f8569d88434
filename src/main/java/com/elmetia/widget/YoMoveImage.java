/*
 * Lets a user pan and pinch-zoom the picture by editing one shared Matrix that is pushed to the
 * view as its image matrix. onTouchEvent feeds every event to a ScaleGestureDetector, whose
 * onScale zooms the matrix around the pinch focus within minScale..maxScale. One-finger moves
 * translate the matrix, and keepInArea then clamps it to the limit area. Touches are handled this
 * way only after setImageReady(true) and while moveEnabled is true; before that they go to the
 * normal ImageView handling.
 */
package com.elmetia.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can drag and pinch-zoom once its image is ready (when moveEnabled);
 * otherwise taps reach its click listener.
 */
public class YoMoveImage extends ImageView {
	public boolean moveEnabled = true;
	public float minScale = 0.5f;
	public float maxScale = 4f;

	/**
	 * False until setImageReady(true) is called, so touches reach the normal ImageView handling
	 * while no image is shown.
	 */
	private boolean imageReady;
	private boolean limitArea;
	private int limitWidth;
	private int limitHeight;
	/**
	 * Holds the single matrix that all gestures edit; applyMatrix copies any other matrix into it,
	 * so callers never keep a reference to it.
	 */
	private final Matrix matrix = new Matrix();
	private float lastX;
	private float lastY;
	private ScaleGestureDetector scaleDetector;

	public YoMoveImage(Context context) {
		super(context);
		init(context);
	}

	public YoMoveImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float[] values = new float[9];
				matrix.getValues(values);
				float scale = values[Matrix.MSCALE_X];
				// Clamps the step so that the resulting X scale stays in minScale..maxScale; at
				// scale 3 with maxScale 4 and a pinch factor of 1.5, the step becomes 4/3 and the
				// scale becomes exactly 4.
				float factor = Math.max(minScale / scale, Math.min(maxScale / scale, detector.getScaleFactor()));
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix(matrix);
				return true;
			}
		});
	}

	public void setImageReady(boolean ready) {
		imageReady = ready;
	}

	/**
	 * Keeps a moved image covering a width x height area in the view's middle.
	 */
	public void setLimitArea(boolean limit, int width, int height) {
		limitArea = limit;
		limitWidth = width;
		limitHeight = height;
	}

	public void applyMatrix(Matrix m) {
		// A caller may pass the internal matrix itself, as onScale and onTouchEvent do, so set is
		// skipped in that case.
		if (m != matrix) {
			matrix.set(m);
		}
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}

	private void keepInArea() {
		if (!limitArea || getDrawable() == null) {
			return;
		}
		float[] v = new float[9];
		matrix.getValues(v);
		float w = getDrawable().getIntrinsicWidth() * v[Matrix.MSCALE_X];
		float h = getDrawable().getIntrinsicHeight() * v[Matrix.MSCALE_Y];
		float left = (getWidth() - limitWidth) / 2f;
		float top = (getHeight() - limitHeight) / 2f;
		// Keeps the left edge no further right than the area's left edge and the right edge no
		// further left than the area's right edge: view 1000 wide, limit 600, image 800 wide gives
		// a range of 0..200, so a translation of 250 becomes 200.
		float x = Math.min(left, Math.max(left + limitWidth - w, v[Matrix.MTRANS_X]));
		float y = Math.min(top, Math.max(top + limitHeight - h, v[Matrix.MTRANS_Y]));
		matrix.postTranslate(x - v[Matrix.MTRANS_X], y - v[Matrix.MTRANS_Y]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!moveEnabled || !imageReady) {
			return super.onTouchEvent(event);
		}
		// Starts the first gesture from the matrix the view is drawing with now, so switching to
		// MATRIX scale type doesn't make the image jump.
		if (getScaleType() != ScaleType.MATRIX) {
			matrix.set(getImageMatrix());
		}
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// While a pinch is in progress, only the scale applies; lastX/lastY are still updated
			// so the pan doesn't jump when the pinch ends.
			if (!scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			}
			lastX = event.getX();
			lastY = event.getY();
			keepInArea();
			applyMatrix(matrix);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// With two fingers down, whichever one stays becomes the anchor for the pan; lifting
			// pointer 0 gives index 1, any other gives 0.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(remaining);
			lastY = event.getY(remaining);
			break;
		}
		// Every event is consumed here and super is not called, so click listeners get no taps
		// while moving is possible.
		return true;
	}
}
