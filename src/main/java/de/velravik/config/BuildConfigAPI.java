/*
 * Holds a fixed revision string, returned with every "M" removed and any prefix up to a colon
 * after index 0 dropped, plus a static debug flag that setDebugAll raises with Log.LOG.
 */
package de.velravik.config;

import de.velravik.android.api.internal.Log;

public class BuildConfigAPI {
	private static final String SVNREV = "78586";

	public static String getSVNRevision() {
    	String svn = SVNREV.replace("M", "");
    	int pos = svn.indexOf(":");
    	if (pos>0) {
    		svn = svn.substring(pos+1);
    	}
    	return svn;
	}

	private static boolean isDebug = false;
	public static boolean isDebug() {
		return isDebug;
	}

	/**
	 * Sets both the debug flag and Log.LOG to <b>true</b>.
	 */
	public static void setDebugAll() {
		isDebug = true;
		Log.LOG = true;
	}

}
