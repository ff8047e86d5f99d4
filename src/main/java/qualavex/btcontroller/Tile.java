/*
 * Converts one tile of a controller layout from the layout's screen size to this device's screen
 * and precomputes its hit box. Position and scale are multiplied by the same per-axis ratio, and
 * the box then spans half the scaled base size on each side of the centre.
 */
package qualavex.btcontroller;

/**
 * One button of a controller XML, scaled from the XML's screen size to this screen. The position
 * is the tile's centre and the box reaches half the scaled base size each way. For example, x
 * position 400 and x scale 2 from an 800 wide XML on a 1600 wide screen give fxpos 800, fxscale 4,
 * LEFT 700 and RIGHT 900.
 */
public class Tile
{
  /**
   * Base tile size in pixels before the scale is applied, the size of the builder's tile bitmaps.
   */
  private static final int BASE_WIDTH = 50;
  private static final int BASE_HEIGHT = 50;

  public int iKeycode;
  public float fxpos;
  public float fypos;
  public float fxscale;
  public float fyscale;

  public float LEFT;
  public float RIGHT;
  public float TOP;
  public float BOTTOM;

  public Tile(int _iKeycode, float _fxpos, float _fypos, float _fxscale, float _fyscale, float xmlScreenWidth,
      float xmlScreenHeight, int ScreenWidth, int ScreenHeight)
  {
    float fRatioX = ScreenWidth / xmlScreenWidth;
    // An int divided by a float gives a float, so 480 / 480f is exactly 1 and nothing is
    // truncated.
    float fRatioY = ScreenHeight / xmlScreenHeight;

    iKeycode = _iKeycode;
    fxpos = _fxpos * fRatioX;
    fypos = _fypos * fRatioY;
    fxscale = _fxscale * fRatioX;
    fyscale = _fyscale * fRatioY;

    LEFT = fxpos - (fxscale * BASE_WIDTH / 2);
    // RIGHT and BOTTOM add the full scaled size to LEFT and TOP; for example, y 120 and y scale 2
    // on an unchanged height give TOP 70 and BOTTOM 170.
    RIGHT = LEFT + (fxscale * BASE_WIDTH);
    TOP = fypos - (fyscale * BASE_HEIGHT / 2);
    BOTTOM = TOP + (fyscale * BASE_HEIGHT);
  }
}
