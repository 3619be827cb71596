/*
 * Serializes a string map to JSON text through org.json's JSONObject.
 */
package com.quadarix.util;

import java.util.Map;

import org.json.JSONObject;

public class JsonUtil {

	public static String toJson(Map<String, String> map) {
		return new JSONObject(map).toString();
	}
}
