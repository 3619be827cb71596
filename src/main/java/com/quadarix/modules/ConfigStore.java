/*
 * Holds configuration as static fields, filled from XML by ConfigLoader or by key through
 * setConfig. String values are stored as given. The three boolean flags come from string setters
 * that accept only the exact lowercase "true", so "True", "1" or null each give false. setConfig
 * and isKnownKey match keys without regard to case. isKnownKey also accepts USELOCALAGENT, which
 * setConfig ignores and setUseLocalAgent handles with a boolean instead.
 */
package com.quadarix.modules;

public class ConfigStore {
	private static String otaUrl = "";
	private static String logUrl = "";
	/**
	 * Holds the portal URL chosen by ConfigLoader for this device, while portalUrl1 and portalUrl2
	 * always hold the portalurl and portalspecial values.
	 */
	private static String portalUrl = "";
	private static String debug = "";
	private static String serialNum = "";
	private static String loadUrl = "";
	private static boolean useLocalAgent = false;
	private static boolean useLocalAgentBuffer = false;
	private static boolean useLocalUrlAgent = false;
	
	private static String portalUrl1 = "";
	private static String portalUrl2 = "";
	

	public static String getDebug() {
		return debug;
	}

	public static void setDebug(String debug) {
		ConfigStore.debug = debug;
	}

	public static String getOtaUrl() {
		return otaUrl;
	}

	public static void setOtaUrl(String otaUrl) {
		ConfigStore.otaUrl = otaUrl;
	}

	public static String getLogUrl() {
		return logUrl;
	}

	public static void setLogUrl(String logUrl) {
		ConfigStore.logUrl = logUrl;
	}

	public static String getPortalUrl() {
		return portalUrl;
	}

	public static void setPortalUrl(String portalUrl) {
		ConfigStore.portalUrl = portalUrl;
	}

	public static String getSerialNum() {
		return serialNum;
	}

	public static void setSerialNum(String serialNum) {
		ConfigStore.serialNum = serialNum;
	}

	public static void setLoadUrl(String loadUrl) {
		ConfigStore.loadUrl = loadUrl;
	}


	public static boolean isUseLocalAgent() {
		return useLocalAgent;
	}

	/**
	 * For example, "true" sets the flag, but " true", "TRUE" or null clear it.
	 */
	public static void setUseLocalAgentValue(String value) {
		if (value != null && value.equals("true")) {
			ConfigStore.useLocalAgent = true;
		} else {
			ConfigStore.useLocalAgent = false;
		}
	}
	
	public static boolean isUseLocalUrlAgent() {
		return useLocalUrlAgent;
	}
	

	public static void setUseLocalAgentBuffer(String value) {
		if (value != null && value.equals("true")) {
			useLocalAgentBuffer = true;
		} else {
			useLocalAgentBuffer = false;
		}
	}
	
	public static void setUseLocalUrlAgent(String value) {
		if (value != null && value.equals("true")) {
			useLocalUrlAgent = true;
		} else {
			useLocalUrlAgent = false;
		}
	}
	
	public static void setPortalUrl1(String portalUrl1){
		ConfigStore.portalUrl1 = portalUrl1;
	}
	
	public static void setPortalUrl2(String portalUrl2){
		ConfigStore.portalUrl2 = portalUrl2;
	}

	/**
	 * A null key returns at once, and an unknown key changes nothing. Keys match whole words
	 * ignoring case, so "portal_url1" reaches setPortalUrl1 and never setPortalUrl.
	 */
	public static void setConfig(String key, String value) {
		if(key == null)
			return;
		if (key.equalsIgnoreCase("OTA_URL")) {
			setOtaUrl(value);
		} else if (key.equalsIgnoreCase("LOG_URL")) {
			setLogUrl(value);
		} else if (key.equalsIgnoreCase("PORTAL_URL")) {
			setPortalUrl(value);
		} else if (key.equalsIgnoreCase("DEBUG")) {
			setDebug(value);
		} else if (key.equalsIgnoreCase("SERIALNUM")) {
			setSerialNum(value);
		} else if (key.equalsIgnoreCase("LOAD_URL")) {
			setLoadUrl(value);
		}  else if (key.equalsIgnoreCase("PORTAL_URL1")) {
			setPortalUrl1(value);
		}  else if (key.equalsIgnoreCase("PORTAL_URL2")) {
			setPortalUrl2(value);
		}
	}

	/**
	 * The flag changes only when the key equals USELOCALAGENT, ignoring case.
	 */
	public static void setUseLocalAgent(String key, boolean value) {
		if (key != null && key.equalsIgnoreCase("USELOCALAGENT")) {
			useLocalAgent = value;
		}
	}

	/**
	 * Returns true for the eight keys setConfig handles plus USELOCALAGENT, and false for null or
	 * any other key.
	 */
	public static boolean isKnownKey(String key){
		if(key == null)
			return false;
		if (key.equalsIgnoreCase("OTA_URL")) {
			return true;
		} else if (key.equalsIgnoreCase("LOG_URL")) {
			return true;
		} else if (key.equalsIgnoreCase("PORTAL_URL")) {
			return true;
		} else if (key.equalsIgnoreCase("DEBUG")) {
			return true;
		} else if (key.equalsIgnoreCase("SERIALNUM")) {
			return true;
		} else if (key.equalsIgnoreCase("LOAD_URL")) {
			return true;
		} else if (key.equalsIgnoreCase("USELOCALAGENT")) {
			return true;
		}else if (key.equalsIgnoreCase("PORTAL_URL1")) {
			return true;
		}else if (key.equalsIgnoreCase("PORTAL_URL2")) {
			return true;
		}
		return false;
	}
}
