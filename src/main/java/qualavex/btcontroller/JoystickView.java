package qualavex.btcontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On-screen joystick: a base filling the view and a handle that follows one finger. The handle's
 * offset from the centre is reported as OnMoved(pan, tilt), each in -10..10, with pan > 0 to the
 * right and tilt < 0 up. For example, on a 160 px view the handle (radius 40) travels 40 px each
 * way, so a finger 20 px above the centre gives pan 0, tilt -5.
 */
public class JoystickView extends View {
	private static final String TAG = "JoystickView";

	/**
	 * Largest value reported on either axis.
	 */
	private static final int SENSITIVITY = 10;

	private Paint pBase;
	private Paint pHandle;
	private RectF rBase = new RectF();
	private JoystickMovedListener listener;

	/**
	 * Handle offset from the centre in pixels.
	 */
	private float fHandleX = 0;
	private float fHandleY = 0;
	/**
	 * The finger moving the handle, or INVALID_POINTER_ID while none is.
	 */
	private int iPointerId = MotionEvent.INVALID_POINTER_ID;

	public JoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pBase = new Paint(Paint.ANTI_ALIAS_FLAG);
		pBase.setColor(Color.GRAY);
		pBase.setAlpha(160);
		pHandle = new Paint(Paint.ANTI_ALIAS_FLAG);
		pHandle.setColor(Color.DKGRAY);
	}

	public void setOnJostickMovedListener(JoystickMovedListener _listener) {
		listener = _listener;
	}

	private int GetHandleRadius() {
		return Math.min(getWidth(), getHeight()) / 4;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rBase.set(0, 0, getWidth(), getHeight());
		canvas.drawOval(rBase, pBase);
		canvas.drawCircle(getWidth() / 2 + fHandleX, getHeight() / 2 + fHandleY,
				GetHandleRadius(), pHandle);
	}

	/**
	 * Touches on the view move the handle and are also handed on in the controller image's frame,
	 * so tiles under the joystick still work.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		HandleEvent(event, 0, 0);
		if (listener != null) {
			listener.ProcessEvent(event, getLeft(), getTop());
		}
		return true;
	}

	/**
	 * Takes an event in the parent's frame, as BluetoothChat passes them below API 11. The parent
	 * has already processed it, so it is not handed on again.
	 */
	public void ReceiveMotionEvent(MotionEvent event) {
		HandleEvent(event, getLeft(), getTop());
	}

	/**
	 * The first finger to go down inside the view takes the handle until it is lifted. Other
	 * fingers are ignored.
	 */
	private void HandleEvent(MotionEvent event, int iOffsetX, int iOffsetY) {
		int iAction = event.getAction() & MotionEvent.ACTION_MASK;
		int iIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
				>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		float x;
		float y;
		switch (iAction) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			x = event.getX(iIndex) - iOffsetX;
			y = event.getY(iIndex) - iOffsetY;
			if (iPointerId == MotionEvent.INVALID_POINTER_ID && x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight()) {
				iPointerId = event.getPointerId(iIndex);
				MoveHandle(x, y);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (iPointerId != MotionEvent.INVALID_POINTER_ID) {
				iIndex = event.findPointerIndex(iPointerId);
				if (iIndex != -1) {
					MoveHandle(event.getX(iIndex) - iOffsetX, event.getY(iIndex) - iOffsetY);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if (iPointerId != MotionEvent.INVALID_POINTER_ID && event.getPointerId(iIndex) == iPointerId) {
				Release();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (iPointerId != MotionEvent.INVALID_POINTER_ID) {
				Release();
			}
			break;
		}
	}

	/**
	 * Places the handle under the finger, held inside the base, and reports its offset scaled to
	 * -10..10 on each axis.
	 */
	private void MoveHandle(float x, float y) {
		int iRangeX = getWidth() / 2 - GetHandleRadius();
		int iRangeY = getHeight() / 2 - GetHandleRadius();
		fHandleX = Math.max(-iRangeX, Math.min(iRangeX, x - getWidth() / 2));
		fHandleY = Math.max(-iRangeY, Math.min(iRangeY, y - getHeight() / 2));
		invalidate();
		int iPan = (int) (fHandleX / iRangeX * SENSITIVITY);
		int iTilt = (int) (fHandleY / iRangeY * SENSITIVITY);
		Tools.stat(TAG, "pan: " + iPan + ", tilt: " + iTilt);
		if (listener != null) {
			listener.OnMoved(iPan, iTilt);
		}
	}

	private void Release() {
		iPointerId = MotionEvent.INVALID_POINTER_ID;
		if (listener != null) {
			listener.OnReleased();
		}
		fHandleX = 0;
		fHandleY = 0;
		invalidate();
		if (listener != null) {
			listener.OnReturnedToCenter();
		}
	}
}
