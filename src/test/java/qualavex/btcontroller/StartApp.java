/*
 * Starts whatever activity the manifest marks as launcher, as a normal run would, then reports
 * what appears. Print walks the window's view tree and writes each visible label and described
 * image to standard output, and any dialog still showing is printed the same way. The screen and
 * that dialog are then drawn into an 800 x 480 bitmap and saved as a PNG. NATIVE graphics mode is
 * what makes the drawing produce real pixels.
 */
package qualavex.btcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (mvn -q test -Dtest=StartApp): Robolectric is the app's host. Starts the
 * launcher activity named by the manifest in landscape 800x480, prints what the screen shows and
 * saves the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
  @Test
  public void Start() throws Exception
  {
    TestStorage.Pin();
    Intent iLaunch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // Only the first match is used; with no launcher activity, get(0) throws.
    List<ResolveInfo> lActivities = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(iLaunch, 0);
    ComponentName cnLauncher = new ComponentName(lActivities.get(0).activityInfo.packageName,
        lActivities.get(0).activityInfo.name);
    System.out.println("Launcher: " + cnLauncher.getClassName());
    // asSubclass fails if the manifest's launcher is not an Activity.
    Class<? extends Activity> cActivity = Class.forName(cnLauncher.getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(cActivity, iLaunch.setComponent(cnLauncher)).setup().get();
    // Runs work posted during start-up, such as dialogs shown after onCreate, before the screen is
    // read.
    shadowOf(Looper.getMainLooper()).idle();

    View vRoot = activity.getWindow().getDecorView();
    System.out.println("Screen:");
    Print(vRoot, "  ");
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing())
    {
      System.out.println("Dialog:");
      Print(dialog.getWindow().getDecorView(), "  ");
    }

    Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
    // Lays the root out at the bitmap's size so it fills the image.
    vRoot.layout(0, 0, 800, 480);
    vRoot.draw(new Canvas(bitmap));
    if (dialog != null && dialog.isShowing())
    {
      View vDialog = dialog.getWindow().getDecorView();
      Canvas canvas = new Canvas(bitmap);
      // Centres the dialog over the screen, so a 600 x 300 dialog is drawn from (100, 90).
      canvas.translate((800 - vDialog.getWidth()) / 2f, (480 - vDialog.getHeight()) / 2f);
      vDialog.draw(canvas);
    }
    File fPng = new File("target", "start.png");
    // The target folder must already exist, or the stream cannot be opened.
    FileOutputStream out = new FileOutputStream(fPng);
    // PNG is lossless, so the quality value of 100 has no effect.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    System.out.println("Saved " + fPng.getAbsolutePath());
  }

  private static void Print(View view, String sIndent)
  {
    // Returning here skips the whole subtree of a view that is invisible or gone.
    if (view.getVisibility() != View.VISIBLE)
    {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
    {
      // Buttons are TextViews, so they are printed here and marked [button]. Views with empty text
      // are skipped.
      System.out.println(sIndent + (view.isClickable() ? "[button] " : "") + ((TextView) view).getText());
    } else if (view instanceof ImageView && view.getContentDescription() != null)
    {
      System.out.println(sIndent + (view.isClickable() ? "[button] " : "[image] ") + view.getContentDescription());
    }
    if (view instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
      {
        // Children keep the same indent, so the output is a flat list.
        Print(((ViewGroup) view).getChildAt(i), sIndent);
      }
    }
  }
}
