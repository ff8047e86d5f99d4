/*
 * Runs the main screen, Unlock and the controller screens under Robolectric at a fixed landscape
 * size, and checks what the store's answers do to them. Unlock is opened as a user opens it, by
 * releasing a touch on the logo and starting the intent that produced. Purchase states are then
 * fed through ResponseHandler.purchaseStateChanged and delivered by idling the main looper. Each
 * test checks the outcome three ways: Tools.bUnlocked, the saved bRotateX preference, and the
 * unlock button's text and enabled state.
 */
package qualavex.btcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qualavex.btcontroller.TestLink.Idle;
import static qualavex.btcontroller.TestLink.SetPref;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import qualavex.btcontroller.Consts.PurchaseState;

/**
 * The unlock and restore purchases jobs: Unlock opened from the main screen's logo, with the billing
 * stand-in as the store. It answers unpaid; only the test reports a purchase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class UnlockTest
{
  /**
   * These are the default shared preferences, where the app saves bTransactionsRestored and
   * bRotateX.
   */
  private SharedPreferences prefs;

  @Before
  public void SetUp()
  {
    // Pin runs first so that static flags left by an earlier test cannot change this one.
    TestStorage.Pin();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // Resetting toasts makes shownToastCount count only this test's toasts.
    ShadowToast.reset();
  }

  private static <T extends Activity> T Start(Class<T> cActivity, Intent intent)
  {
    // A null intent is accepted here, which is how the main screen is started.
    T activity = Robolectric.buildActivity(cActivity, intent).setup().get();
    Idle();
    return activity;
  }

  private static Intent Started(Activity activity)
  {
    // Returns and removes the next started intent, or null if nothing was started; the check that
    // the logo no longer opens Unlock relies on that null.
    return shadowOf(activity).getNextStartedActivity();
  }

  /** Releases a touch on the main screen's logo and returns what that started. */
  private static Intent ReleaseOnLogo(BluetoothChat chat)
  {
    long lNow = SystemClock.uptimeMillis();
    // Only an ACTION_UP at (5, 5) is dispatched, with no preceding down event; the logo reacts to
    // it by starting Unlock.
    chat.findViewById(R.id.ivlogo).dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_UP, 5, 5, 0));
    return Started(chat);
  }

  private static Unlock OpenUnlock(BluetoothChat chat)
  {
    Intent iUnlock = ReleaseOnLogo(chat);
    // The intent is checked to target Unlock before it is started, so a wrong target fails here
    // rather than later.
    assertEquals(Unlock.class.getName(), iUnlock.getComponent().getClassName());
    return Start(Unlock.class, iUnlock);
  }

  private static void StoreReports(PurchaseState purchaseState)
  {
    // Reports item "unlock", quantity 1, timestamped now, with no payload; it reaches the app only
    // while an Unlock observer is registered.
    ResponseHandler.purchaseStateChanged(purchaseState, "unlock", 1, System.currentTimeMillis(), null);
    Idle();
  }

  private static int BackgroundOf(View view)
  {
    // Drawables are compared by the resource id they were created from.
    return shadowOf(view.getBackground()).getCreatedFromResId();
  }

  @Test
  public void LockedPurchaseIsCancelledAndRestoreRunsOnce()
  {
    BluetoothChat chat = Start(BluetoothChat.class, null);
    Unlock unlock = OpenUnlock(chat);
    Button btnUnlock = (Button) unlock.findViewById(R.id.btnUnlock);
    assertEquals("Unlock BTController", btnUnlock.getText().toString());
    assertTrue(btnUnlock.isEnabled());
    assertEquals(4, ((Gallery) unlock.findViewById(R.id.gallery1)).getAdapter().getCount());
    // Billing is supported, so the first visit restores transactions; the store finds none.
    assertEquals("Checking if 'Unlock' purchased", ShadowToast.getTextOfLatestToast());
    assertTrue(prefs.getBoolean("bTransactionsRestored", false));

    // The log is cleared so that the Billing entry checked below is at index 0.
    ShadowLog.clear();
    Tools.DEBUGGING = true;
    btnUnlock.performClick();
    // The cancelled answer to the purchase request is posted, and the idle delivers it.
    Idle();
    assertEquals("unlock: RESULT_USER_CANCELED", ShadowLog.getLogsForTag("Billing").get(0).msg);
    assertFalse(Tools.bUnlocked);
    assertFalse(prefs.getBoolean("bRotateX", false));
    assertEquals("Unlock BTController", btnUnlock.getText().toString());

    // The restore is recorded: the next visit does not run it again.
    ShadowToast.reset();
    // No toast on this second visit shows that the restore was skipped because
    // bTransactionsRestored was saved.
    OpenUnlock(chat);
    assertEquals(0, ShadowToast.shownToastCount());
  }

  @Test
  public void ReportedPurchaseUnlocksUntilCancelledOrRefunded()
  {
    Unlock unlock = OpenUnlock(Start(BluetoothChat.class, null));
    Button btnUnlock = (Button) unlock.findViewById(R.id.btnUnlock);
    // The Unlock opened above is the registered observer, so the report reaches it.
    StoreReports(PurchaseState.PURCHASED);
    assertTrue(prefs.getBoolean("bRotateX", false));
    assertEquals("Unlocked", btnUnlock.getText().toString());
    assertFalse(btnUnlock.isEnabled());

    // The next start reads the saved flag: unlocked logo, and the locked actions no longer open Unlock.
    Tools.bUnlocked = false;
    BluetoothChat chat = Start(BluetoothChat.class, null);
    assertEquals(R.drawable.btcontrollerlogo1, BackgroundOf(chat.findViewById(R.id.ivlogo)));
    assertNull(ReleaseOnLogo(chat));
    SetPref("bControllerFirstRun", false);
    chat.findViewById(R.id.imageButtonControllers).performClick();
    Controllers controllers = Start(Controllers.class, Started(chat));
    controllers.findViewById(R.id.btnNew).performClick();
    assertEquals(ControlSetup.class.getName(), Started(controllers).getComponent().getClassName());
    controllers.findViewById(R.id.btnEdit).performClick();
    Intent iEdit = Started(controllers);
    // The edit button may start nothing at all, so a null intent passes as long as Unlock is not
    // started.
    assertNotEquals(Unlock.class.getName(), iEdit == null ? null : iEdit.getComponent().getClassName());
    controllers.findViewById(R.id.btnDownload).performClick();
    Context app = RuntimeEnvironment.getApplication();
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    DownloadController download = Start(DownloadController.class, Started(controllers));
    // The download button shows the download_button drawable after the unlock.
    assertEquals(R.drawable.download_button, BackgroundOf(download.findViewById(R.id.btnDownload)));

    // Each ending state is applied right after a fresh PURCHASED, so both a cancel and a refund
    // are checked starting from the unlocked state.
    for (PurchaseState psEnd : new PurchaseState[] { PurchaseState.CANCELED, PurchaseState.REFUNDED })
    {
      // The first Unlock is still registered, so its button tracks every report, including this
      // one.
      StoreReports(PurchaseState.PURCHASED);
      StoreReports(psEnd);
      assertFalse(Tools.bUnlocked);
      assertFalse(prefs.getBoolean("bRotateX", false));
      assertEquals("Unlock BTController", btnUnlock.getText().toString());
      assertTrue(btnUnlock.isEnabled());
    }
  }
}
