/*
 * Resets what tests share through static state before each test: external storage is mounted at
 * target/external with an emptied btcontroller folder, and the Tools flags and Inputer are
 * cleared.
 */
package qualavex.btcontroller;

import android.os.Environment;

import java.io.File;
import java.nio.file.Paths;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * Tools keeps its folders in static strings, so every test pins external storage to one folder.
 */
public class TestStorage
{
  public static final File EXTERNAL = Paths.get("target", "external").toAbsolutePath().toFile();

  public static void Pin()
  {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowEnvironment.setExternalStorageDirectory(EXTERNAL.toPath());
    // The folder is deleted and then recreated, so files left by an earlier test cannot leak into
    // the next one.
    Tools.DeleteRecursive(new File(EXTERNAL, "btcontroller"));
    new File(EXTERNAL, "btcontroller").mkdirs();
    Tools.bUnlocked = false;
    Tools.bLogToFile = false;
    Tools.DEBUGGING = false;
    Tools.bTransactionsRestored = false;
    Inputer.SetInputer(null);
    Inputer.ClearTiles();
  }
}
