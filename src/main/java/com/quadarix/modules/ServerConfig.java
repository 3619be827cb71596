/*
 * Holds static server endpoints and runtime switches that other code reads through getters. setUrl
 * and setUseLocalAgent overwrite the defaults by case-insensitive key and ignore null or unmatched
 * keys. isKnownKey reports whether a key is one of the eight those two setters accept.
 * getPortalUrl picks between two portal base URLs from the serial number and the device's product
 * strings.
 */
package com.quadarix.modules;

import com.quadarix.util.ProductInfo;

public class ServerConfig {
    //定义服务器变量
     private static String otaUrl      = "http://api.streambox.example/upgrade/Service/upgrade?";
    private static String logUrl      = "http://log.streambox.example/uploadlog/?";
    private static String portalUrlGen="http://portal.streambox.example/gen/gen_0_2_9/";
	   private static String portalUrlNolive="http://portal.streambox.example/3rd/nolive_0_2_9/";
    /**
     * Kept as the string "true" and returned as is, not as a boolean.
     */
    private static String debugMode = "true";
    private static String serialNumber = "MoreTV_Gen_Beta";
    private static String localLoadUrl = "file:///android_asset/moretvlocal/loading.html";
    private static boolean useLocalAgent = true;

    
    private static boolean offlineMode = false;
    
    
   
    
  private static boolean autoUpdate = true;
    /**
     * 15 * 60 * 1000 = 900000 ms, that is 15 minutes, computed in int and widened to long on
     * assignment.
     */
    private static long updateIntervalMs = 15 * 60 * 1000;
    
    private static String messagesUrl = "http://vod.streambox.example/user/Service/getMessagesNew?userType=tv&uid=";

    public static String getDebugMode() {
        return debugMode;
    }
    
    /**
     * Seven keys map to fields here; USELOCALAGENT is handled by setUseLocalAgent, since its value
     * is a boolean.
     */
    public static void setUrl(String key, String value) {
        if (key == null)
            return;
        if (key.equalsIgnoreCase("OTA_URL")) {
        	otaUrl = value;
        } else if (key.equalsIgnoreCase("LOG_URL")) {
        	logUrl = value;
        } else if (key.equalsIgnoreCase("DEBUG")) {
            debugMode = value;
        } else if (key.equalsIgnoreCase("SERIALNUM")) {
            serialNumber = value;
        } else if (key.equalsIgnoreCase("LOAD_URL")) {
            localLoadUrl = value;
        }
        else if (key.equalsIgnoreCase("PORTAL_URL_GEN")) {
        	portalUrlGen = value;
        }
        else if (key.equalsIgnoreCase("PORTAL_URL_NOLIVE")) {
        	portalUrlNolive = value;
        }
        
    }

    public static void setUseLocalAgent(String key, boolean value) {
        if (key == null)
            return;
        if (key.equalsIgnoreCase("USELOCALAGENT")) {
            useLocalAgent = value;
        }
    }

    /**
     * Accepts the seven setUrl keys plus USELOCALAGENT; null returns false.
     */
    public static boolean isKnownKey(String key) {
        return key != null && (key.equalsIgnoreCase("OTA_URL") || key.equalsIgnoreCase("LOG_URL")
                || key.equalsIgnoreCase("DEBUG") || key.equalsIgnoreCase("SERIALNUM")
                || key.equalsIgnoreCase("LOAD_URL") || key.equalsIgnoreCase("USELOCALAGENT")|| key.equalsIgnoreCase("PORTAL_URL_GEN")|| key.equalsIgnoreCase("PORTAL_URL_NOLIVE"));
    }
    
    public static String getPortalUrl() {
    	// Model, brand, device and manufacturer are joined with no separators, so a substring test
    	// can match across two adjacent values.
    	String pName=ProductInfo.getProductModel()+ProductInfo.getProductBrand()+ProductInfo.getProductDevice()+ProductInfo.getProductManufacturer();
        // The nolive portal is chosen when the serial equals the nolive serial, when the model
        // contains a fixed marker, or when the joined string contains any of several markers.
        // Matching is case-sensitive, so one marker is tested in both cases. Otherwise the general
        // portal is returned.
        return serialNumber.equals("MoreTV_Gen_Beta_Nolive")||pName.contains("isense")||ProductInfo.getProductModel().contains("V818")||pName.contains("ideatv")||pName.contains("TCL")||pName.contains("tcl")?portalUrlNolive:portalUrlGen;
    }

    public static String getOtaUrl() {
        return otaUrl;
    }

    public static String getLogUrl() {
        return logUrl;
    }

    public static String getSerialNumber() {
        return serialNumber;
    }

    public static boolean isUseLocalAgent() {
        return useLocalAgent;
    }
    
    public static boolean isAutoUpdate() {
        return autoUpdate;
    }
    
    public static long getUpdateIntervalMs() {
        return updateIntervalMs;
    }
    
    public static String getMessagesUrl() {
    	return messagesUrl;
    }
}
