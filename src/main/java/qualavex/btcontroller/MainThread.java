package qualavex.btcontroller;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * Render loop. running starts false, so setRunning(true) must be called before start() or run()
 * returns at once.
 */
public class MainThread extends Thread {
    private static final String TAG = MainThread.class.getSimpleName();
     
    private SurfaceHolder surfaceHolder;
    private MainGamePanel gamePanel;
    private volatile boolean running;
    public void setRunning(boolean running) {
        this.running = running;
    }
     
    public MainThread(SurfaceHolder surfaceHolder, MainGamePanel gamePanel) {
        this.surfaceHolder = surfaceHolder;
        this.gamePanel = gamePanel;
    }
 
    @Override
    public void run() {
        Canvas canvas;
        Log.d(TAG, "Starting game loop");
     
        while (running) {
            canvas = null;
            // try locking the canvas for exclusive pixel editing
            // in the surface
            try {
                canvas = this.surfaceHolder.lockCanvas();
                // Rendering holds the holder's lock, so other code that syncs on the same holder
                // cannot run at the same time.
                synchronized (surfaceHolder) {
                    // render state to the screen
                	gamePanel.render(canvas);
                }
            } finally {
                // in case of an exception the surface is not left in 
                // an inconsistent state
            	if (canvas != null) 
            	{
                    // Only a canvas that was actually locked is posted. A null from lockCanvas is
                    // skipped here.
                    surfaceHolder.unlockCanvasAndPost(canvas);
            	}
            }   // end finally
        }
    }
}
