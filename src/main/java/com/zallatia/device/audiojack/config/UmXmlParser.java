package com.zallatia.device.audiojack.config;

import com.zallatia.device.ReaderInfo;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.UMLog;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a reader-profile file. Its format (the project's own):
 * <pre>
 * &lt;profiles version="1.00"&gt;
 *   &lt;profile manufacturer="Acme" model="Phone 7" output="48000" input="44100" baud="9600"
 *            volumeAdjust="0" shuttleChannel="1" voiceRecognition="0" reverseAudioEvents="0"
 *            readers="DEVICE_UNIPAY DEVICE_VP3300_AJ"/&gt;
 *   ...
 * &lt;/profiles&gt;
 * </pre>
 * One profile per phone manufacturer and model; output, input and baud are required, the rest
 * default to 0 (shuttleChannel to 1); readers lists the reader types the profile works with.
 */
public class UmXmlParser {
	private static final String TAG = "SDK::UmXmlParser";

	public static class UMXmlParseResult {
		public boolean fileExists;
		/** The profiles found, in file order; null when the file does not parse. */
		public List<StructConfigParameters> templates;
		public String version;
	}

	/**
	 * Parses the file; with manufacturer and model given, only their profile (names compared
	 * without case) is kept, else every profile.
	 */
	public static UMXmlParseResult parseFile(String path, String manufacturer, String model, boolean silentMode) {
		UMXmlParseResult r = new UMXmlParseResult();
		File f = path == null ? null : new File(path);
		r.fileExists = f != null && f.isFile();
		if (!r.fileExists)
			return r;
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
			r.version = root.getAttribute("version");
			NodeList nodes = root.getElementsByTagName("profile");
			List<StructConfigParameters> list = new ArrayList<>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				if (manufacturer != null && !manufacturer.equalsIgnoreCase(e.getAttribute("manufacturer"))
						|| model != null && !model.equalsIgnoreCase(e.getAttribute("model")))
					continue;
				StructConfigParameters p = new StructConfigParameters();
				p.setModelNumber(e.getAttribute("model"));
				p.setFrequenceOutput(Integer.parseInt(e.getAttribute("output")));
				p.setFrequenceInput(Integer.parseInt(e.getAttribute("input")));
				p.setBaudRate(Integer.parseInt(e.getAttribute("baud")));
				p.setVolumeLevelAdjust((short) number(e, "volumeAdjust", 0));
				p.setShuttleChannel((byte) number(e, "shuttleChannel", 1));
				p.setUseVoiceRecognition((short) number(e, "voiceRecognition", 0));
				p.setReverseAudioEvents((short) number(e, "reverseAudioEvents", 0));
				for (String t : e.getAttribute("readers").trim().split("\\s+"))
					if (!t.isEmpty())
						p.setSupported(ReaderInfo.DEVICE_TYPE.valueOf(t));
				list.add(p);
			}
			r.templates = list;
		} catch (Exception e) {
			if (!silentMode)
				UMLog.w(TAG, "cannot parse " + path + ": " + e);
		}
		return r;
	}

	private static int number(Element e, String name, int dflt) {
		String v = e.getAttribute(name);
		return v.isEmpty() ? dflt : Integer.parseInt(v);
	}
}
