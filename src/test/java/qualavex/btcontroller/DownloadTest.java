/*
 * Runs the controller download catalog end to end against a loopback HTTP server on a free port,
 * which serves files from a temporary folder and counts every request per path. SetUp fills that
 * folder with version 1 and a list of two pads whose XML and image are copies of the built-in snes
 * ones. Open walks from the main screen through Controllers to DownloadController, and Visit
 * points the catalog's URL fields at the server before onCreate fetches. Loaded and Await wait for
 * background work, and the request counts show which files were fetched again. Downloads land in
 * the pinned external btcontroller folder, with the catalog cached in its cache subfolder.
 */
package qualavex.btcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static qualavex.btcontroller.TestLink.Await;
import static qualavex.btcontroller.TestLink.Purchase;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The download catalog jobs: Controllers' Download opens DownloadController on a catalog that a
 * loopback HttpServer serves from a folder this test fills with two controllers.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
  /**
   * Where downloaded controllers are saved and where the catalog's cache folder sits.
   */
  private final File fDir = new File(TestStorage.EXTERNAL, "btcontroller");
  /**
   * Requests per path without the query string; concurrent because the server handles requests on
   * pool threads.
   */
  private final Map<String, Integer> mHits = new ConcurrentHashMap<>();
  /**
   * Temporary folder the server serves from, a fresh one for each test.
   */
  private File fServed;
  private HttpServer server;
  private String sBase;
  /**
   * The two-pad list as first served, kept so a test can append pads to it.
   */
  private String sList;
  // when set, an xml file is sent in part and the rest only once the latch opens
  private CountDownLatch lStall;
  /**
   * Kept so a test can press Download again or return to Controllers after DownloadController
   * closes.
   */
  private ActivityController<Controllers> acControllers;

  @Before
  public void SetUp() throws Exception
  {
    TestStorage.Pin();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    ShadowToast.reset();
    fServed = Files.createTempDirectory("catalog").toFile();
    // Port 0 picks a free port, and a backlog of 0 uses the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::Serve);
    // A cached pool lets a stalled xml response hold one thread while other requests are still
    // served.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    // The base ends with a slash, so file names can be appended directly.
    sBase = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    Write("version.txt", "1");
    sList = Entry("pad1", 40) + Entry("pad2", 50);
    Write("filelist.txt", sList);
  }

  @After
  public void TearDown()
  {
    // Stops at once, dropping any exchange still open.
    server.stop(0);
  }

  /** Serves the pad's thumbnail (width iWidth), xml and image and returns its list line. */
  private String Entry(String sPad, int iWidth) throws Exception
  {
    // A black PNG 30 pixels high; only its width, 40, 50 or 60, is checked, to tell which pad's
    // thumbnail is shown.
    ImageIO.write(new BufferedImage(iWidth, 30, BufferedImage.TYPE_INT_RGB), "png", new File(fServed, sPad + "_small.png"));
    // Every occurrence of snes in the built-in XML is replaced, so the pad's name appears wherever
    // snes did.
    Write(sPad + ".xml", new String(Files.readAllBytes(new File("res/raw/snes.xml").toPath())).replace("snes", sPad));
    Files.copy(new File("res/raw/snescontroller_image.png").toPath(), new File(fServed, sPad + "_image.png").toPath());
    // Fields are comma separated: name, description, then the thumbnail, xml and image URLs; the
    // ?d=1 query never reaches Serve's path, so counts are per file.
    return sPad + ",The " + sPad + " pad," + sBase + sPad + "_small.png?d=1," + sBase + sPad + ".xml?d=1,"
        + sBase + sPad + "_image.png?d=1\n";
  }

  private void Write(String sFile, String sText) throws Exception
  {
    Files.write(new File(fServed, sFile).toPath(), sText.getBytes());
  }

  private void Serve(HttpExchange exchange) throws java.io.IOException
  {
    // The path loses its leading slash and maps straight to a file in fServed; a missing file
    // makes readAllBytes throw before any header is sent, so the client gets no response.
    String sPath = exchange.getRequestURI().getPath().substring(1);
    // Counted before reading, so requests for missing files are counted too.
    mHits.merge(sPath, 1, Integer::sum);
    byte[] aBody = Files.readAllBytes(new File(fServed, sPath).toPath());
    exchange.sendResponseHeaders(200, aBody.length == 0 ? -1 : aBody.length); // -1 sends Content-Length 0
    OutputStream os = exchange.getResponseBody();
    // While lStall is set, only the first 600 bytes of an xml go out at first, so xml bodies must
    // be at least that long; other files are sent whole.
    int iPart = lStall != null && sPath.endsWith(".xml") ? 600 : aBody.length;
    os.write(aBody, 0, iPart);
    // The flush pushes the first part to the client, so the partial file can reach disk while the
    // rest waits.
    os.flush();
    if (iPart < aBody.length)
    {
      try
      {
        // Waits at most ten seconds, so a test that never opens the latch cannot hold the thread
        // forever; an interrupt just sends the rest early.
        lStall.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e)
      {
      }
    }
    // With nothing held back, this writes zero bytes.
    os.write(aBody, iPart, aBody.length - iPart);
    exchange.close();
  }

  private static String Text(Activity activity, int iId)
  {
    return ((TextView) activity.findViewById(iId)).getText().toString();
  }

  private static Intent Started(Activity activity)
  {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    // Skips the ControllerHelper intent that Controllers starts on its first visit; if only helper
    // intents were started, the next one is null and this throws.
    while (intent.getComponent().getClassName().endsWith("Helper"))
    {
      intent = shadowOf(activity).getNextStartedActivity();
    }
    return intent;
  }

  /** Main screen, Controllers button, then Controllers' Download on a catalog at sServer. */
  private DownloadController Open(boolean bUnlocked, String sServer)
  {
    if (bUnlocked)
    {
      Purchase();
    }
    BluetoothChat chat = Robolectric.buildActivity(BluetoothChat.class).setup().get();
    chat.findViewById(R.id.imageButtonControllers).performClick();
    acControllers = Robolectric.buildActivity(Controllers.class, Started(chat)).setup();
    return Visit(sServer);
  }

  private DownloadController Visit(String sServer)
  {
    acControllers.get().findViewById(R.id.btnDownload).performClick();
    ActivityController<DownloadController> ac = Robolectric.buildActivity(DownloadController.class, Started(acControllers.get()));
    // the catalog's links are fields, set before onCreate starts fetching
    ac.get().WEB_VERSION_URL = sServer + "version.txt";
    ac.get().WEB_FILELIST_URL = sServer + "filelist.txt";
    return ac.setup().get();
  }

  /** Waits for the content thread to end, which hides the progress spinner. */
  private static DownloadController Loaded(DownloadController dc) throws Exception
  {
    Await(() -> dc.findViewById(R.id.progress1).getVisibility() != View.VISIBLE);
    return dc;
  }

  private static int Shown(DownloadController dc, int iView)
  {
    ImageView iv = dc.findViewById(iView);
    // The width of the shown bitmap tells which pad is on screen; -1 means that image view is not
    // visible.
    return iv.getVisibility() == View.VISIBLE ? ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() : -1;
  }

  /** Runs the flip the arrow started on the image layout from its first frame to its last. */
  private static void Flip(DownloadController dc)
  {
    Animation animation = dc.findViewById(R.id.relLayout).getAnimation();
    // The flip needs sizes before it can compute frames; 200 by 125 is given for both the view and
    // its parent.
    animation.initialize(200, 125, 200, 125);
    animation.getTransformation(0, new Transformation());
    // A frame at time 0 starts the flip, and one at 1000 ms, taken to be past its duration, ends
    // it, which is when the screen moves to the next pad.
    animation.getTransformation(1000, new Transformation());
  }

  @Test
  public void BrowseFlipsBetweenControllers() throws Exception
  {
    DownloadController dc = Loaded(Open(false, sBase));
    assertEquals("1 of 2", Text(dc, R.id.tvPosition));
    assertEquals("pad1", Text(dc, R.id.tvObjectName));
    assertEquals("The pad1 pad", Text(dc, R.id.tvDescription));
    assertEquals(40, Shown(dc, R.id.imageView1));

    // The right arrow shows pad2 in imageView2 and hides imageView1; the left arrow brings pad1
    // back in imageView1.
    dc.findViewById(R.id.ibtnRight).performClick();
    Flip(dc);
    assertEquals("2 of 2", Text(dc, R.id.tvPosition));
    assertEquals("pad2", Text(dc, R.id.tvObjectName));
    assertEquals(50, Shown(dc, R.id.imageView2));
    assertEquals(View.GONE, dc.findViewById(R.id.imageView1).getVisibility());

    dc.findViewById(R.id.ibtnLeft).performClick();
    Flip(dc);
    assertEquals("1 of 2", Text(dc, R.id.tvPosition));
    assertEquals("pad1", Text(dc, R.id.tvObjectName));
    assertEquals(40, Shown(dc, R.id.imageView1));
  }

  @Test
  public void SameVersionShowsCachedListWithoutFetching() throws Exception
  {
    // Back leaves DownloadController; the second visit asks for version.txt again but, finding the
    // same version, reads the list from the cache.
    Loaded(Open(false, sBase)).onBackPressed();
    DownloadController dc = Loaded(Visit(sBase));
    // The version is fetched on both visits, the list only on the first.
    assertEquals(2, (int) mHits.get("version.txt"));
    assertEquals(1, (int) mHits.get("filelist.txt"));
    assertEquals("1 of 2", Text(dc, R.id.tvPosition));
    assertEquals("pad1", Text(dc, R.id.tvObjectName));
  }

  @Test
  public void DownloadThenSelectMakesItTheChosenController() throws Exception
  {
    DownloadController dc = Loaded(Open(true, sBase));
    dc.findViewById(R.id.btnDownload).performClick();
    // Download starts Bar for a result, and Bar is built by hand from that intent because
    // Robolectric only records it.
    Intent iBar = shadowOf(dc).getNextStartedActivityForResult().intent;
    Bar bar = Robolectric.buildActivity(Bar.class, iBar).setup().get();
    Await(() -> bar.findViewById(R.id.Return).getVisibility() == View.VISIBLE);
    long lImage = new File(fServed, "pad1_image.png").length();
    // The byte count on Bar matches the image's length, so the image arrived in full.
    assertEquals(lImage + "/" + lImage + " bytes", Text(bar, R.id.TextView01));
    assertArrayEquals(Files.readAllBytes(new File(fServed, "pad1.xml").toPath()), Files.readAllBytes(new File(fDir, "pad1.xml").toPath()));
    assertEquals(lImage, new File(fDir, "pad1_image.png").length());

    bar.findViewById(R.id.Return).performClick();
    // Bar's result is handed back by hand; once it arrives, the download button hides because the
    // pad is now on the device.
    shadowOf(dc).receiveResult(iBar, shadowOf(bar).getResultCode(), shadowOf(bar).getResultIntent());
    assertEquals(View.INVISIBLE, dc.findViewById(R.id.btnDownload).getVisibility());
    dc.findViewById(R.id.btnSelect).performClick();
    assertTrue(dc.isFinishing());
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(dc);
    assertEquals("pad1", prefs.getString("sControllerXml", ""));
    // The image is stored under its served file name, pad1_image.png, in the btcontroller folder.
    assertEquals(fDir + "/pad1_image.png", prefs.getString("sControllerImageFile", ""));

    // back on Controllers, the downloaded controller's row is the highlighted one
    acControllers.pause().resume();
    ListView lv = acControllers.get().getListView();
    Await(() -> {
      for (int i = 0; i < lv.getChildCount(); i++)
      {
        View vRow = lv.getChildAt(i);
        if ("pad1".equals(((TextView) vRow.findViewById(R.id.title)).getText().toString()))
        {
          return !(vRow.getBackground() instanceof ColorDrawable);
        }
      }
      return false;
    });
  }

  @Test
  public void LockedDownloadOpensUnlock() throws Exception
  {
    DownloadController dc = Loaded(Open(false, sBase));
    dc.findViewById(R.id.btnDownload).performClick();
    // While locked, Download starts Unlock instead of Bar.
    assertEquals(Unlock.class.getName(), shadowOf(dc).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void CancelMidDownloadDeletesPartialFiles() throws Exception
  {
    DownloadController dc = Loaded(Open(true, sBase));
    // Set after loading, so only the download's xml request stalls.
    lStall = new CountDownLatch(1);
    dc.findViewById(R.id.btnDownload).performClick();
    Bar bar = Robolectric.buildActivity(Bar.class, shadowOf(dc).getNextStartedActivityForResult().intent).setup().get();
    // Part of pad1.xml is already on disk, so Cancel lands mid-transfer.
    Await(() -> new File(fDir, "pad1.xml").length() > 0);
    bar.findViewById(R.id.Cancel).performClick();
    // Opening the latch ends the stalled response, so the download is not left waiting on it.
    lStall.countDown();
    Await(() -> bar.findViewById(R.id.ProgressBar01).getVisibility() != View.VISIBLE);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(bar).getResultCode());
    assertFalse(new File(fDir, "pad1.xml").exists());
    assertFalse(new File(fDir, "pad1_image.png").exists());

    // An empty xml is downloaded, but an image the server fails to send is not.
    lStall = null;
    // Serve sends pad1.xml with no body, and the image request fails because the file is gone;
    // Return then reports a cancel.
    Write("pad1.xml", "");
    new File(fServed, "pad1_image.png").delete();
    dc.findViewById(R.id.btnDownload).performClick();
    Bar failed = Robolectric.buildActivity(Bar.class, shadowOf(dc).getNextStartedActivityForResult().intent).setup().get();
    Await(() -> failed.findViewById(R.id.ProgressBar01).getVisibility() != View.VISIBLE);
    failed.findViewById(R.id.Return).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
  }

  @Test
  public void RefreshFetchesAHigherVersion() throws Exception
  {
    DownloadController dc = Loaded(Open(false, sBase));
    // Version 2 is higher than the cached 1, so Refresh fetches the list again along with the new
    // pad3 thumbnail.
    Write("version.txt", "2");
    Write("filelist.txt", sList + Entry("pad3", 60) + "\n"); // the blank line is passed over
    shadowOf(dc).clickMenuItem(R.id.m_Refresh);
    // Waits for both the new count and the pad3 thumbnail request, since the list can show before
    // that thumbnail is asked for.
    Await(() -> "1 of 3".equals(Text(dc, R.id.tvPosition)) && mHits.containsKey("pad3_small.png"));
    assertEquals(2, (int) mHits.get("filelist.txt"));
    // The fetched version is written to the cache, to compare against on the next visit.
    assertEquals("2", new String(Files.readAllBytes(new File(fDir, "cache/version.txt").toPath())));

    Write("version.txt", "999"); // clears the cache and fetches it all again
    shadowOf(dc).clickMenuItem(R.id.m_Refresh);
    // A second request for the pad3 thumbnail shows it was fetched again rather than read from the
    // cache.
    Await(() -> mHits.getOrDefault("pad3_small.png", 0) == 2);
    assertEquals("1 of 3", Text(dc, R.id.tvPosition));
  }

  @Test
  public void ClearCacheDeletesCacheAndReloads() throws Exception
  {
    DownloadController dc = Loaded(Open(false, sBase));
    // A stray file in the cache folder, which clearing must remove along with everything else.
    File fStale = new File(fDir, "cache/stale.txt");
    Files.write(fStale.toPath(), "x".getBytes());
    shadowOf(dc).clickMenuItem(R.id.m_clear_cache);
    assertFalse(fStale.exists());
    Await(() -> "pad1".equals(Text(dc, R.id.tvObjectName)));
    // The list and pad1's thumbnail were each fetched twice, once on opening and once after
    // clearing.
    assertEquals(2, (int) mHits.get("filelist.txt"));
    assertEquals(2, (int) mHits.get("pad1_small.png"));
    assertEquals(40, Shown(dc, R.id.imageView1));
  }

  @Test
  public void NoNetworkSaysSo() throws Exception
  {
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network the screen gives up before any request, so the server counts nothing.
    shadowOf(cm).setActiveNetworkInfo(null);
    Open(false, sBase);
    assertTrue(ShadowToast.showedToast("No internet connection detected"));
    assertTrue(mHits.isEmpty());
  }

  @Test
  public void UnreachableServerShowsError() throws Exception
  {
    // Binding port 0 and then closing the socket gives a free port with nothing listening, so the
    // connection is refused.
    ServerSocket ss = new ServerSocket(0);
    ss.close();
    Loaded(Open(false, "http://127.0.0.1:" + ss.getLocalPort() + "/"));
    // Loading still ends and hides the spinner, and the error shows as a toast.
    assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
  }
}
