package com.seldanix.service_client;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads values from the settings XML file that the TV service leaves in this app's files dir,
 * settings.xml, e.g. {@code <settings><content_id>123</content_id></settings>}.
 */
public class ReadXmlSettings {
	private static final String TAG = "ReadXmlSettings";
	private static final String SETTINGS_FILE = "settings.xml";

	/**
	 * The text of the first content_id element, or "" when the file or the element is missing.
	 */
	public static String getContentId(Context context) {
		return readElementText(new File(context.getFilesDir(), SETTINGS_FILE), "content_id");
	}

	private static String readElementText(File file, String name) {
		if (!file.isFile()) {
			return "";
		}
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && name.equals(parser.getName())) {
					return parser.nextText().trim();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "can't read " + file + ": " + e);
		} finally {
			if (is != null) {
				try { is.close(); } catch (Exception e) { }
			}
		}
		return "";
	}
}
