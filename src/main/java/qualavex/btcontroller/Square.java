/*
 * Holds one builder tile's centre, scale, bitmap and key mapping, and answers hit tests for it.
 * Every drawn or tested area is rebuilt by GetBounds from bitmap size times scale, so draw and
 * handleActionDown always agree on where the tile is. handleActionDown tells the caller whether a
 * press falls on the tile's body or on its resize corner, and it sets the touched flag. A mapping
 * is stored as a keycode together with its spinner position, and setCompleted swaps in the green
 * bitmap once a mapping is saved.
 */
package qualavex.btcontroller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

/**
* One tile on the controller builder. x, y is the centre of the tile, and the tile is drawn at
* its bitmap size times its scale, so a 50 px square at scale 3 covers 150 x 150 px around the
* centre. This matches how the controller screen places tiles from the saved file.
*/
public class Square
{
	private Bitmap bitmap; //Bitmap drawn for this tile (shared, never recycled here)
	private int x, y; //Centre of the tile
	private float fScaleX = 1, fScaleY = 1; //Drawn size = bitmap size * scale
	private boolean bTouched = false; //If the tile is being moved or resized
	private int iKeyCode = 0; //Keycode mapped to this tile, 0 until set
	private int iKeyCodePosition = 0; //Position of the keycode in the keycodes array (spinner position)
	public boolean bCompleted = false; //If a key mapping has been saved for this tile
	public int iColor = Color.BLUE; //Colour of the bitmap currently shown
	/**
	 * The resize handle is the bottom-right corner: the last quarter of the drawn width and
	 * height.
	 */
	private static final float CORNER = 0.25f;

	public Square(Bitmap _bitmap, int _x, int _y)
	{
		bitmap = _bitmap;
		x = _x;
		y = _y;
	}

	public void setScale(float _fScaleX, float _fScaleY)
	{
		fScaleX = _fScaleX;
		fScaleY = _fScaleY;
	}

	public float getScaleX()
	{
		return fScaleX;
	}

	public float getScaleY()
	{
		return fScaleY;
	}

	public int getX()
	{
		return x;
	}

	public void setX(int _x)
	{
		x = _x;
	}

	public int getY()
	{
		return y;
	}

	public void setY(int _y)
	{
		y = _y;
	}

	public void setBitmap(Bitmap _bitmap, int _iColor)
	{
		bitmap = _bitmap;
		iColor = _iColor;
	}

	public boolean isTouched()
	{
		return bTouched;
	}

	public void setTouched(boolean _bTouched)
	{
		bTouched = _bTouched;
	}

	public void setKeyCode(int _iKeyCode, int _iKeyCodePosition)
	{
		iKeyCode = _iKeyCode;
		iKeyCodePosition = _iKeyCodePosition;
	}

	/**
	* Takes the {keycode, position} pair returned by the auto-assign search
	*/
	public void setKeyCode(int[] aKeyCodeAndPos)
	{
		// The array must hold at least two entries, keycode first and position second.
		setKeyCode(aKeyCodeAndPos[0], aKeyCodeAndPos[1]);
	}

	public int getKeyCode()
	{
		return iKeyCode;
	}

	public int getKeyCodePosition()
	{
		return iKeyCodePosition;
	}

	/**
	* Show the tile as mapped (green)
	*/
	public void setCompleted(Bitmap bmGreen)
	{
		setBitmap(bmGreen, Color.GREEN);
		bCompleted = true;
	}

	/**
	* Returns 0 when the point misses the tile, 2 on the bottom-right corner (resize) and 1
	* anywhere else inside it (move). A hit marks the tile touched, a miss clears it.
	*/
	public int handleActionDown(int eventX, int eventY)
	{
		RectF rBounds = GetBounds();
		int iTouch = 0;

		// The edges are inclusive, so a point exactly on the border counts as inside.
		if (eventX >= rBounds.left && eventX <= rBounds.right && eventY >= rBounds.top && eventY <= rBounds.bottom)
		{
			// Example: a 50 px bitmap at scale 2 x 1 centred on 100,100 spans 50..150 x 75..125,
			// and its corner starts at x 125 and y 112.5, so 145,120 resizes while 145,100 moves.
			if (eventX >= rBounds.right - rBounds.width()*CORNER && eventY >= rBounds.bottom - rBounds.height()*CORNER)
			{
				iTouch = 2;
			}
			else
			{
				iTouch = 1;
			}
		}
		// Each call overwrites the flag, so a miss after a hit clears it.
		setTouched(iTouch != 0);
		return iTouch;
	}

	/**
	* Drawn area of the tile, centred on x, y
	*/
	private RectF GetBounds()
	{
		// Precondition: a bitmap is set; after destroy there is none.
		float fWidth = bitmap.getWidth() * fScaleX;
		float fHeight = bitmap.getHeight() * fScaleY;
		return new RectF(x - fWidth/2, y - fHeight/2, x + fWidth/2, y + fHeight/2);
	}

	public void draw(Canvas canvas)
	{
		// A null source rectangle draws the whole bitmap, stretched into the bounds.
		canvas.drawBitmap(bitmap, null, GetBounds(), null);
	}

	/**
	* Drop references; the bitmaps are shared by every tile, so the panel recycles them
	*/
	public void destroy()
	{
		bitmap = null;
	}
}
