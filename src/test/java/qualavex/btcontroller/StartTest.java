/*
 * Starts BluetoothChat through TestLink.Main with Bluetooth on. The first-run test checks the main
 * screen, the copied default controller files, the locked logo and the one-time what's-new dialog.
 * The exit test checks that the exit button kills the app's own process.
 */
package qualavex.btcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qualavex.btcontroller.TestLink.Idle;
import static qualavex.btcontroller.TestLink.Main;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Process;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The start job: BluetoothChat as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest
{
  @Before
  public void SetUp()
  {
    TestStorage.Pin();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
  }

  @Test
  public void FirstStartShowsMainScreenCopiesDefaultAndWhatsNewOnce()
  {
    BluetoothChat activity = Main();
    assertNotNull(activity.findViewById(R.id.imageButtonConnect));
    assertNotNull(activity.findViewById(R.id.imageButtonExit));
    // The default controller and its image are copied into Tools.strBTControllerDir on first
    // start.
    assertTrue(new File(Tools.strBTControllerDir, "snes.xml").length() > 0);
    assertTrue(new File(Tools.strBTControllerDir, "snescontroller_image.png").length() > 0);
    assertEquals(R.drawable.btcontrollerlogolocked,
        shadowOf(((ImageView) activity.findViewById(R.id.ivlogo)).getBackground()).getCreatedFromResId());

    AlertDialog whatsNew = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(whatsNew.isShowing());
    assertEquals("BTController v1.4.02", shadowOf(whatsNew).getTitle().toString());
    // Confirming the dialog and idling records that it was seen.
    whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Idle();

    // Clears the remembered dialog, so the second start proves no new one appears.
    ShadowDialog.reset();
    Main();
    assertEquals(null, ShadowDialog.getLatestDialog());
  }

  @Test
  public void ExitEndsTheAppWhenNotConnected()
  {
    // Forgets kills recorded by earlier tests.
    ShadowProcess.clearKilledProcesses();
    BluetoothChat activity = Main();
    activity.findViewById(R.id.imageButtonExit).performClick();
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
