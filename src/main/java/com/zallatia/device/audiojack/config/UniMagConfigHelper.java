package com.zallatia.device.audiojack.config;

import android.content.Context;
import android.os.Build;

import com.zallatia.device.Common;
import com.zallatia.device.OnReceiverListener;
import com.zallatia.device.StructConfigParameters;
import com.zallatia.device.audiojack.UMLog;

import java.io.File;

/**
 * Finds this phone's profile (Build.MANUFACTURER and Build.MODEL) in a reader-profile file
 * ({@link UmXmlParser}). A failure goes to the listener's LoadXMLConfigFailureInfo: index 0 no
 * file, 1 the file does not parse, 2 the file has no profile for this phone.
 */
public class UniMagConfigHelper {
	private static final String TAG = "SDK::ConfigHelper";
	/** Where autoConfig_start and apps leave profile files, under the app's files directory. */
	public static final String CONFIG_DIR = "config";
	public static final String DEFAULT_FILE = "UMcfg.xml";

	private final OnReceiverListener umrMsg;
	private final Context context;
	private String path;
	private StructConfigParameters params;
	private String version;

	public UniMagConfigHelper(OnReceiverListener umrMsg, Context context, int sdkMajor, int sdkMinor) {
		this.umrMsg = umrMsg;
		this.context = context;
	}

	public String getManufacture() {
		return Build.MANUFACTURER;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public void setPathFileName(String pathFileName) {
		path = pathFileName;
	}

	/**
	 * Loads this phone's profile from the set file; with searchOtherPlaces, or with no file set,
	 * also from files/config and the external-or-sandbox directory, under the default name.
	 */
	public boolean loadingXMLFile(boolean searchOtherPlaces) {
		java.util.List<String> places = new java.util.ArrayList<>();
		if (path != null)
			places.add(path);
		if (searchOtherPlaces || path == null) {
			places.add(new File(new File(context.getFilesDir(), CONFIG_DIR), DEFAULT_FILE).getPath());
			places.add(new File(Common.getDir_externalOrSandbox(context), DEFAULT_FILE).getPath());
		}
		int failure = 0;
		for (String p : places) {
			UmXmlParser.UMXmlParseResult r = UmXmlParser.parseFile(p, getManufacture(), getModel(), false);
			if (!r.fileExists)
				continue;
			if (r.templates == null) {
				failure = Math.max(failure, 1);
			} else if (r.templates.isEmpty()) {
				failure = 2;
			} else {
				params = r.templates.get(0);
				version = r.version;
				UMLog.i(TAG, "profile loaded from " + p + ": " + params);
				return true;
			}
		}
		String[] why = {"no profile file found", "the profile file does not parse",
				"no profile for " + getManufacture() + " " + getModel()};
		UMLog.w(TAG, why[failure]);
		umrMsg.LoadXMLConfigFailureInfo(failure, why[failure]);
		return false;
	}

	public StructConfigParameters getConfigParams() {
		return params;
	}

	public String getLoadedXmlVersion() {
		return version;
	}
}
