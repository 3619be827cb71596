/*
 * Keeps the player's state in static fields with plain getters and setters, so every thread reads
 * and writes one shared copy. The defaults describe an idle player: not playing or parsing, no
 * seek waiting, empty URLs and bit types, and a window width and height of -1. Map getters return
 * the live maps rather than copies, so a caller's changes are seen everywhere. Setters replace the
 * whole reference, so a map fetched earlier stays the old one. bitTypeIndexes has no setter and is
 * filled once in the static block.
 */
package com.quadarix.modules.player;

import com.quadarix.modules.player.stream.PlayPoint;
import com.quadarix.modules.player.stream.StreamInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Play state shared by the player, its parse thread and the URL agent: what is playing or being
 * parsed, the bit types of the last parse and the window the page asked for.
 */
public class PlayerState {
  private static boolean playing = false;
  private static boolean parsing = false;
  private static boolean seekPending = false;
  /** Seconds; -1 when no seek is waiting. */
  private static int seekTime = -1;
  /** The page being parsed; "" when none. */
  private static String pageUrl = "";
  /**
   * Has a setter but no getter here.
   */
  private static String currentUrl = "";
  private static int retryCount = 0;

  private static String parsedUrl = "";
  private static int playCount = 0;
  private static StreamInfo mediaInfo = null;
  private static ArrayList<PlayPoint> pointList = new ArrayList<PlayPoint>();

  /** Bit type name to play url, plus "playbittype" and "playurl", from the last parse. */
  private static TreeMap<String, String> bitTypeUrls = new TreeMap<String, String>();
  /** "current|type1,type2,...". */
  private static String bitTypes = "";
  /**
   * Set through setBitTypeIndex only; no getter reads it back in this class.
   */
  private static int bitTypeIndex = 0;
  /**
   * Ranks of the bit type names, filled once by the static block.
   */
  private static Map<String, Integer> bitTypeIndexes = new HashMap<String, Integer>();
  /**
   * A TreeMap, so the names are iterated in sorted order.
   */
  private static Map<String, Integer> bitRateValues = new TreeMap<String, Integer>();
  private static int currentBitRateValue = 0;

  /** 1 asks the speed test for the highest bitrate, anything else for the lowest. */
  private static int bitRate = 1;
  /** The definition the page chose; the parse picks the nearest one the video has. */
  private static String bitRateType = "HD";

  /**
   * The window fields start at 0, 0, -1 and -1 until the page sets them.
   */
  private static int winX = 0;
  private static int winY = 0;
  private static int winWidth = -1;
  private static int winHeight = -1;
  private static int screenMode = 0;

  static {
    // XD ranks 0, HD 1, SD 2 and ST 3; the default definition, HD, therefore has rank 1.
    bitTypeIndexes.put("XD", Integer.valueOf(0));
    bitTypeIndexes.put("HD", Integer.valueOf(1));
    bitTypeIndexes.put("SD", Integer.valueOf(2));
    bitTypeIndexes.put("ST", Integer.valueOf(3));
  }

  public static boolean isPlaying() {
    return playing;
  }

  public static void setPlaying(boolean playing) {
    PlayerState.playing = playing;
  }

  public static boolean isParsing() {
    return parsing;
  }

  public static void setParsing(boolean parsing) {
    PlayerState.parsing = parsing;
  }

  public static boolean isSeekPending() {
    return seekPending;
  }

  public static void setSeekPending(boolean seekPending) {
    PlayerState.seekPending = seekPending;
  }

  public static int getSeekTime() {
    return seekTime;
  }

  public static void setSeekTime(int seekTime) {
    PlayerState.seekTime = seekTime;
  }

  public static String getPageUrl() {
    return pageUrl;
  }

  public static void setPageUrl(String pageUrl) {
    PlayerState.pageUrl = pageUrl;
  }

  public static void setCurrentUrl(String currentUrl) {
    PlayerState.currentUrl = currentUrl;
  }

  public static void setRetryCount(int retryCount) {
    PlayerState.retryCount = retryCount;
  }

  public static String getParsedUrl() {
    return parsedUrl;
  }

  public static void setParsedUrl(String parsedUrl) {
    PlayerState.parsedUrl = parsedUrl;
  }

  public static int getPlayCount() {
    return playCount;
  }

  public static void setPlayCount(int playCount) {
    PlayerState.playCount = playCount;
  }

  /**
   * A plain, unlocked increment of the shared count.
   */
  public static void incrementPlayCount() {
    playCount++;
  }

  public static void setMediaInfo(StreamInfo mediaInfo) {
    PlayerState.mediaInfo = mediaInfo;
  }

  public static void setPointList(ArrayList<PlayPoint> pointList) {
    PlayerState.pointList = pointList;
  }

  public static TreeMap<String, String> getBitTypeUrls() {
    return bitTypeUrls;
  }

  /**
   * Replaces the reference, so a map fetched earlier through getBitTypeUrls is not updated.
   */
  public static void setBitTypeUrls(TreeMap<String, String> bitTypeUrls) {
    PlayerState.bitTypeUrls = bitTypeUrls;
  }

  public static String getBitTypes() {
    return bitTypes;
  }

  public static void setBitTypes(String bitTypes) {
    PlayerState.bitTypes = bitTypes;
  }

  /** The current bit type: the part of getBitTypes() before '|'. */
  public static String getBitType() {
    // "HD|XD,HD,SD" gives "HD"; a value with no '|' comes back whole, and "" gives "".
    return bitTypes.split("\\|")[0];
  }

  public static void setBitTypeIndex(int bitTypeIndex) {
    PlayerState.bitTypeIndex = bitTypeIndex;
  }

  public static Map<String, Integer> getBitTypeIndexes() {
    return bitTypeIndexes;
  }

  public static Map<String, Integer> getBitRateValues() {
    return bitRateValues;
  }

  /**
   * Takes a TreeMap even though the getter returns a Map, so the stored map always iterates in
   * sorted order.
   */
  public static void setBitRateValues(TreeMap<String, Integer> bitRateValues) {
    PlayerState.bitRateValues = bitRateValues;
  }

  public static void setCurrentBitRateValue(int currentBitRateValue) {
    PlayerState.currentBitRateValue = currentBitRateValue;
  }

  public static int getBitRate() {
    return bitRate;
  }

  public static void setBitRate(int bitRate) {
    PlayerState.bitRate = bitRate;
  }

  public static void setBitRateType(String bitRateType) {
    PlayerState.bitRateType = bitRateType;
  }

  /**
   * Returns the definition stored by setBitRateType.
   */
  public static String getDefinition() {
    return bitRateType;
  }

  public static void setWinX(int winX) {
    PlayerState.winX = winX;
  }

  public static void setWinY(int winY) {
    PlayerState.winY = winY;
  }

  public static void setWinWidth(int winWidth) {
    PlayerState.winWidth = winWidth;
  }

  public static void setWinHeight(int winHeight) {
    PlayerState.winHeight = winHeight;
  }

  public static int getScreenMode() {
    return screenMode;
  }

  public static void setScreenMode(int screenMode) {
    PlayerState.screenMode = screenMode;
  }
}
