/*
 * Turns a JSON stream description into StreamInfo objects and picks which variant URL to play.
 * parseStreamInfo reads the first array element into a StreamInfo, building StreamVariant and
 * StreamSegment lists, and rewrites some segment URLs through a blocking HTTP request in
 * resolveRedirect. selectPlayUrl takes such a variant list, keeps one URL per bit-type name, and
 * maps the requested definition name to an index from 0 to 3 with nameToIndex. findAvailable then
 * picks the nearest available index, and bitrateToName maps it back to a name. The chosen name and
 * URL are written into the returned map, and the per-name bitrates are passed to PlayerState.
 */
package com.quadarix.modules.player.stream;

import com.quadarix.modules.player.PlayerState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamSelector {
	/**
	 * Returns a StreamInfo even on bad input: the time is stamped before parsing, and a
	 * JSONException anywhere stops parsing but keeps whatever points and variants were already
	 * added. Only element 0 of the top-level array is read, and every key is optional.
	 */
	public static StreamInfo parseStreamInfo(String response) {
		StreamInfo si = new StreamInfo();
		si.setTime(System.currentTimeMillis());
		try {
			JSONArray bodyJson = new JSONArray(response);
			JSONObject sourcesJson = bodyJson.getJSONObject(0);
			if (sourcesJson.has("page"))
				si.setPage(sourcesJson.getString("page"));

			if (sourcesJson.has("curext"))
				si.setCurext(sourcesJson.getString("curext"));

			if (sourcesJson.has("streamMode"))
				si.setStreamMode(sourcesJson.getInt("streamMode"));

			if (sourcesJson.has("points")) {
				JSONArray pointsJson = sourcesJson.getJSONArray("points");
				for (int i = 0; i < pointsJson.length(); i++) {
					PlayPoint pp = new PlayPoint();
					JSONObject pointJson = pointsJson.getJSONObject(i);
					if (pointJson.has("type"))
						pp.setType(pointJson.getString("type"));
					if (pointJson.has("time"))
						pp.setTime(pointJson.getInt("time"));
					if (pointJson.has("info"))
						pp.setInfo(pointJson.getString("info"));
					si.addPoint(pp);
				}
			}
			if (sourcesJson.has("urllist")) {
				JSONArray urlArray = sourcesJson.getJSONArray("urllist");
				for (int i = 0; i < urlArray.length(); i++) {
					JSONObject urlJson = urlArray.getJSONObject(i);
					StreamVariant streamVariant = new StreamVariant();
					if (urlJson.has("dulnum"))
						streamVariant.setDulnum(urlJson.getInt("dulnum"));
					if (urlJson.has("bittype"))
						streamVariant.setBittype(urlJson.getString("bittype"));
					if (urlJson.has("duration"))
						streamVariant
								.setDuration(urlJson.getInt("duration"));
					if (urlJson.has("bitrate"))
						streamVariant.setBitrate(urlJson.getInt("bitrate"));
					if (urlJson.has("size"))
						streamVariant.setSize(urlJson.getInt("size"));
					if (urlJson.has("dullist")) {
						JSONArray dullistArray = urlJson
								.getJSONArray("dullist");
						for (int j = 0; j < dullistArray.length(); j++) {
							JSONObject dullistJson = dullistArray
									.getJSONObject(j);
							StreamSegment ss = new StreamSegment();
							if (dullistJson.has("duration"))
								ss.setDuration(dullistJson.getInt("duration"));
							if (dullistJson.has("index"))
								ss.setIndex(dullistJson.getInt("index"));
							if (dullistJson.has("url")) {
								String str = dullistJson.getString("url");
								// Segment URLs with this host prefix each trigger a synchronous
								// HTTP request, so parse time grows with the number of such
								// segments.
								if (str.startsWith("http://video.ifeng.com"))
									str = resolveRedirect(str);
								ss.setUrl(str);
							}
							if (dullistJson.has("size"))
								ss.setSize(dullistJson.getInt("size"));
							streamVariant.addSegment(ss);
						}
					}
					// A variant is added even when it has no dullist; selectPlayUrl then fails on
					// it, because it reads segment 0.
					si.addUrl(streamVariant);
				}
			}
		} catch (JSONException e) {
		}
		return si;
	}

	/**
	 * Maps an index back to its name: 0 to 3 map to the four names, and any other value falls back
	 * to XD, the same name as index 0.
	 */
	private static String bitrateToName(int i) {
		if (i == 0)
			return "XD";
		if (i == 1)
			return "HD";
		if (i == 2)
			return "SD";
		if (i == 3) {
			return "ST";
		}
		return "XD";
	}

	/**
	 * Inverse of bitrateToName: an unknown name or one in different case yields 0, so an
	 * unrecognised definition starts the search at XD.
	 */
	private static int nameToIndex(String name) {
		if (name.equals("XD"))
			return 0;
		if (name.equals("HD"))
			return 1;
		if (name.equals("SD")) {
			return 2;
		}
		if (name.equals("ST")) {
			return 3;
		}

		return 0;
	}
	
	public static TreeMap selectPlayUrl(ArrayList urls, String definition) {
		String playUrl, playBitrate;
		System.out.println("size:" + urls.size());
		// sourceMap maps each bittype to a URL, plus the two result keys added below; bitrateMap
		// maps each bittype to the bitrate of the variant kept. Both are naturally ordered
		// TreeMaps, so a null bittype throws.
		TreeMap sourceMap = new TreeMap();
		TreeMap bitrateMap = new TreeMap();
		for (int i = 0; i < urls.size(); i++) {
			System.out.println("sourcemap:"
					+ ((StreamVariant) urls.get(i)).getBittype() + ","
					+ ((StreamSegment) (((StreamVariant) urls.get(i)).getSegments()).get(0))
					.getUrl());
			String bittype = ((StreamVariant) urls.get(i)).getBittype();
			int bitrate = ((StreamVariant) urls.get(i)).getBitrate();
			// Keep the first segment URL of the highest bitrate per bit type
			if (!sourceMap.containsKey(bittype)) {
				sourceMap
						.put(bittype, ((StreamSegment) (((StreamVariant) urls
								.get(i)).getSegments()).get(0)).getUrl());
				bitrateMap.put(bittype, Integer.valueOf(bitrate));
			} else if (bitrate > ((Integer) bitrateMap.get(bittype))
					.intValue()) {
				// Only a strictly higher bitrate replaces the kept entry, so on a tie the earlier
				// variant wins; HD at 500 followed by HD at 800 keeps the URL of the 800 variant.
				sourceMap
						.put(bittype, ((StreamSegment) (((StreamVariant) urls
								.get(i)).getSegments()).get(0)).getUrl());
				bitrateMap.put(bittype, Integer.valueOf(bitrate));
			}
		}

		// Collects the key names; TreeMap iteration yields them in sorted string order, and
		// nameToBitrates re-sorts them by index.
		String[] keyArray = new String[sourceMap.size()];
		int k = 0;
		Set entrySet = sourceMap.entrySet();
		for (Iterator it = entrySet.iterator(); it.hasNext();) {
			Map.Entry me = (Map.Entry) it.next();
			keyArray[k] = ((String) me.getKey());
			k++;
		}

		// Names other than the four known ones are dropped here, so a variant with any other bit
		// type can never be chosen.
		ArrayList keyList = nameToBitrates(keyArray);
		int needBitrate = nameToIndex(definition);
		// With an empty list findAvailable throws; with a null definition nameToIndex throws.
		String needBittype = bitrateToName(findAvailable(keyList, needBitrate));
		System.out.println("choosed,bitetype:" + needBittype);
		// needBittype always comes from one of sourceMap's keys, so this lookup finds a URL.
		playUrl = (String) sourceMap.get(needBittype);
		System.out.println("choose,url:" + playUrl);
		// The result keys share the map with the bittype entries, so callers must tell them apart
		// by key name.
		sourceMap.put("playbittype", needBittype);
		sourceMap.put("playurl", playUrl);
		// bitrateMap holds only the bittype entries, without the two result keys.
		PlayerState.setBitRateValues(bitrateMap);
		return sourceMap;
	}
	
	/**
	 * Converts names to indices from 0 to 3 and sorts them ascending; duplicates cannot occur,
	 * because the input comes from map keys.
	 */
	private static ArrayList nameToBitrates(String[] names) {
		ArrayList bitrates = new ArrayList();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals("XD"))
				bitrates.add(Integer.valueOf(0));
			else if (names[i].equals("HD"))
				bitrates.add(Integer.valueOf(1));
			else if (names[i].equals("SD"))
				bitrates.add(Integer.valueOf(2));
			else if (names[i].equals("ST")) {
				bitrates.add(Integer.valueOf(3));
			}
		}

		Collections.sort(bitrates);
		return bitrates;
	}
	
	// Searches from the requested index up to 3, then back down to 0;
	// falls back to the first available entry.
	private static int findAvailable(ArrayList availList, int seedIndex) {
		// The seed is always between 0 and 3 when called from selectPlayUrl, so any non-empty list
		// is matched by one of the two loops.
		int bitrate = seedIndex;
		while (bitrate <= 3) {
			for (int i = 0; i < availList.size(); i++) {
				if (((Integer) availList.get(i)).equals(Integer
						.valueOf(bitrate)))
					return ((Integer) availList.get(i)).intValue();
			}
			bitrate++;
		}
		// Any available index at or above the seed beats every index below it, whatever the
		// distance: seed 1 with [0, 3] gives 3.
		bitrate = seedIndex;
		while (bitrate >= 0) {
			for (int i = 0; i < availList.size(); i++) {
				if (((Integer) availList.get(i)).equals(Integer
						.valueOf(bitrate)))
					return ((Integer) availList.get(i)).intValue();
			}
			bitrate--;
		}
		return ((Integer) availList.get(0)).intValue();
	}
	
	// Follows a relative 302 redirect once; otherwise returns the original URL.
	private static String resolveRedirect(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		// Only the connection timeout is set here; no socket read timeout is configured, so a slow
		// response can still hold the caller.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
		client.setRedirectHandler(new ManualRedirectHandler());
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == 200)
				return url;
			if (response.getStatusLine().getStatusCode() == 302) {
				// A 302 without a Location header makes getFirstHeader return null; the resulting
				// exception is caught below, and the original URL is returned.
				String location = response.getFirstHeader(
						"Location").getValue().trim();
				if (location.startsWith("/")) {
					// Example: Location /path/x gives the fixed host prefix followed by /path/x.
					// An absolute Location is not used, and the original URL is returned instead.
					return "http://video.ifeng.com" + location;
				}

			}
		} catch (Exception e) {
		}
		return url;
	}
}
