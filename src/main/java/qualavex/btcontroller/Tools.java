/*
 * Static helpers and global flags shared across the app. The file helpers build the folder layout
 * under external storage, append to or overwrite text files in it, and delete trees. stat logs to
 * logcat and, while bLogToFile is on, also appends each message to the log file with a millisecond
 * timestamp. The unlock and restore flags live both as static fields and as booleans in the
 * default shared preferences: the Check methods load the fields from preferences, and the setters
 * write preferences through SetFlag with commit.
 */
package qualavex.btcontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Shared state, folders, logging and the saved unlock flag.
 */
public class Tools
{
  /**
   * Not final, so code can overwrite it; the controller tests set it to 10 to take the older-API
   * path.
   */
  public static int SDK = Build.VERSION.SDK_INT;
  public static boolean bUnlocked = false;
  public static boolean DEBUGGING = false;
  public static boolean bLogToFile = false;
  public static boolean bTransactionsRestored = false;

  // Folder strings end with a separator, so callers join them by concatenation.
  public static String strBTControllerDir = Environment.getExternalStorageDirectory() + "/btcontroller/";
  /**
   * These paths are derived once, when the class loads, from strBTControllerDir, so reassigning
   * that field later does not move them.
   */
  public static String strBTControllerDataDir = strBTControllerDir + "data/";
  public static String strCacheDir = strBTControllerDir + "cache/";
  public static String strImageCacheDir = strCacheDir + "imagecache/";
  public static String strWebVersionFile = "version.txt";
  public static String strWebFileList = "filelist.txt";
  public static String strLogFile = "btcontroller.log";

  public static void stat(String tag, String msg)
  {
    Log.i(tag, msg);
    if (bLogToFile)
    {
      WriteToSDAppend(strBTControllerDir, strLogFile, System.currentTimeMillis() + " " + tag + ": " + msg);
    }
  }

  public static boolean CreateDataFolders()
  {
    boolean bExists = true;
    for (String sDir : new String[] { strBTControllerDir, strBTControllerDataDir, strCacheDir, strImageCacheDir })
    {
      File fDir = new File(sDir);
      if (!fDir.exists())
      {
        fDir.mkdirs();
      }
      // &= keeps the loop going after a failure, so every folder is still tried, and the result is
      // true only if all four end up as directories.
      bExists &= fDir.isDirectory();
    }
    return bExists;
  }

  public static boolean IsConnected(Context context)
  {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = cm.getActiveNetworkInfo();
    return ni != null && ni.isConnected();
  }

  public static void DeleteRecursive(File fileOrDirectory)
  {
    if (fileOrDirectory.isDirectory())
    {
      // Children are deleted first because File.delete does not remove a directory that still has
      // entries.
      for (File child : fileOrDirectory.listFiles())
      {
        DeleteRecursive(child);
      }
    }
    fileOrDirectory.delete();
  }

  public static void WriteToSDAppend(String sDir, String sFile, String sLine)
  {
    Write(sDir, sFile, sLine + "\n", true);
  }

  public static void WriteToSDNew(String sDir, String sFile, String sText)
  {
    Write(sDir, sFile, sText, false);
  }

  private static void Write(String sDir, String sFile, String sText, boolean bAppend)
  {
    try
    {
      // Creating the folder first keeps FileWriter from failing on a missing parent directory.
      new File(sDir).mkdirs();
      FileWriter fw = new FileWriter(new File(sDir, sFile), bAppend);
      fw.write(sText);
      fw.close();
    } catch (IOException e)
    {
      // Failures are only logged, so callers get no signal that the write did not happen.
      Log.e("Tools.Write", sDir + sFile + ": " + e.getMessage());
    }
  }

  /**
   * Reads the decimal number written from iOffset, up to the first byte that isn't a digit.
   */
  public static int byteArrayToInt(byte[] b, int iOffset)
  {
    // Example: the bytes "42;" read from offset 0 give 42; a non-digit at iOffset, or an offset at
    // or past the end, gives 0, and no minus sign is read.
    int iValue = 0;
    for (int i = iOffset; i < b.length && b[i] >= '0' && b[i] <= '9'; i++)
    {
      iValue = iValue * 10 + (b[i] - '0');
    }
    return iValue;
  }

  public static void CheckIfUnlocked(Context context)
  {
    // Only the stored flag is read here; SavePurchaseXML and RemovePurchaseXML write the same key.
    bUnlocked = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bRotateX", false);
  }

  public static void SavePurchaseXML(Context context)
  {
    SetFlag(context, "bRotateX", true);
  }

  public static void RemovePurchaseXML(Context context)
  {
    SetFlag(context, "bRotateX", false);
  }

  public static void CheckIfTransactionsRestored(Context context)
  {
    bTransactionsRestored = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bTransactionsRestored", false);
  }

  public static void TransactionsRestored(Context context)
  {
    SetFlag(context, "bTransactionsRestored", true);
    // The field is set after the store, so both agree once this returns.
    bTransactionsRestored = true;
  }

  private static void SetFlag(Context context, String sKey, boolean bValue)
  {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putBoolean(sKey, bValue);
    editor.commit();
  }
}
