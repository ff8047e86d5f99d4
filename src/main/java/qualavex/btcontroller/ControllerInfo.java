/*
 * Holds one controller entry's display text and download links, and works out which of its files
 * are already stored locally. The constructor stores the links and clears every flag and file
 * name. CheckFilesExist must then be called: it takes a file name from each link by regex and sets
 * each exists flag by checking for that name in the Tools directories. bIsNew is only initialised
 * here.
 */
package qualavex.btcontroller;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ControllerInfo {
	public int id;
	public String strDisplayName;
	public String strDescription;
	public String strCompressedImageLink;
	public String strXMLFileLink;
	public String strControllerImageFileLink;
	
	public boolean bCompressedImageExists;
	public boolean bXMLExists;
	public boolean bControllerImageExists;
	public boolean bIsNew;
	
	public String strCompressedFilename;
	public String strXMLFilename;
	public String strControllerImageFilename;
	
	public ControllerInfo(int _id, String _strDisplayName, String _strDescription, String _strCompressedImageLink, String _strXMLFileLink, String _strControllerImageFileLink){
		id = _id;
		strDisplayName = _strDisplayName;
		strDescription = _strDescription;
		strCompressedImageLink = _strCompressedImageLink;
		strXMLFileLink = _strXMLFileLink;
		strControllerImageFileLink = _strControllerImageFileLink;
		
		bCompressedImageExists = false;
		bXMLExists = false;
		bControllerImageExists = false;
		bIsNew = false;

		strCompressedFilename = "";
		strXMLFilename = "";
		strControllerImageFilename = "";
		
		Tools.stat("ControllerInfo", "id:" + id + ", name:" + strDisplayName + ", strDescription:"+ strDescription + ", strCompressedImageLink: " + strCompressedImageLink + ", strXMLFileLink:" + strXMLFileLink + ", strControllerImageFileLink:" +strControllerImageFileLink);
	}

	public void CheckFilesExist() {
		// Derive the local file names from the links
		Pattern pattern = Pattern.compile("\\/\\w*.xml?");
		Matcher matcher = pattern.matcher(strXMLFileLink);

		if (matcher.find()) {
			strXMLFilename = matcher.group().replace("/", "");
			Tools.stat("strObjectFilename", strXMLFilename);
		}

		// Needs a '?' after the name, so a link without a query string leaves the name "":
		// ".../img/pad.png?dl=1" matches "/pad.png?" and gives "pad.png".
		pattern = Pattern.compile("\\/\\w*.\\w*\\?");
		matcher = pattern.matcher(strCompressedImageLink);

		if (matcher.find()) {
			strCompressedFilename = matcher.group().replace("?", "");
			strCompressedFilename = strCompressedFilename.replace("/", "");
			Tools.stat("strCompressedFilename", strCompressedFilename);
		}

		pattern = Pattern.compile("\\/\\w*.\\w*\\?");
		matcher = pattern.matcher(strControllerImageFileLink);

		if (matcher.find()) {
			strControllerImageFilename = matcher.group().replace("?", "");
			strControllerImageFilename = strControllerImageFilename.replace("/", "");
			Tools.stat("strControllerImageFilename", strControllerImageFilename);
		}
		
		// Names are appended directly to the directory strings; an empty XML name always gives
		// false.
		File fSDFile = new File(Tools.strBTControllerDir + strXMLFilename);
		bXMLExists = !strXMLFilename.equals("") && fSDFile.exists();
		Tools.stat("CheckFilesExist", "xml file: " + strXMLFilename + ":" + bXMLExists);

		// Skipped when no name was derived, so bCompressedImageExists keeps its earlier value.
		if (strCompressedFilename != "") {
			File fCompressedImage = new File(Tools.strImageCacheDir + strCompressedFilename);
			bCompressedImageExists = fCompressedImage.exists();
			Tools.stat("CheckFilesExist", "compresed: " + strCompressedFilename + ":" + bCompressedImageExists);
		}

		// The controller image is looked up in the image cache directory, not the controller
		// directory used for the XML.
		File fControllerImage = new File(Tools.strImageCacheDir + strControllerImageFilename);
		bControllerImageExists = !strControllerImageFilename.equals("") && fControllerImage.exists();
		Tools.stat("CheckFilesExist", "controller image: " + strControllerImageFilename + ":" + bControllerImageExists);
	}
}
