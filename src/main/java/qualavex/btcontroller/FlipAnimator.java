package qualavex.btcontroller;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the layout it is started on half a turn about the given centre. Halfway through, when
 * the layout is edge on, the first view is hidden (GONE) and the second shown, so the second
 * view comes round on the far side.
 */
public class FlipAnimator extends Animation {

	private Camera cCamera;
	private View vFrom;
	private View vTo;
	private float fCenterX;
	private float fCenterY;
	//set once the views have been swapped, so it only happens once per flip
	private boolean bSwapped = false;

	public FlipAnimator(View _vFrom, View _vTo, int _iCenterX, int _iCenterY) {
		vFrom = _vFrom;
		vTo = _vTo;
		fCenterX = _iCenterX;
		fCenterY = _iCenterY;

		setDuration(500);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		cCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		//turn from 0 to 180 degrees over the animation
		double dRadians = Math.PI * interpolatedTime;
		float fDegrees = (float) Math.toDegrees(dRadians);

		//past halfway the second view faces the user, so turn it from -90 back to 0
		if (interpolatedTime >= 0.5f) {
			fDegrees -= 180.0f;
			if (!bSwapped) {
				vFrom.setVisibility(View.GONE);
				vTo.setVisibility(View.VISIBLE);
				bSwapped = true;
			}
		}

		Matrix matrix = t.getMatrix();
		cCamera.save();
		//push the layout away while it is edge on
		cCamera.translate(0.0f, 0.0f, (float) (150.0 * Math.sin(dRadians)));
		cCamera.rotateY(fDegrees);
		cCamera.getMatrix(matrix);
		cCamera.restore();

		//rotate about the centre rather than the top left corner
		matrix.preTranslate(-fCenterX, -fCenterY);
		matrix.postTranslate(fCenterX, fCenterY);
	}
}
