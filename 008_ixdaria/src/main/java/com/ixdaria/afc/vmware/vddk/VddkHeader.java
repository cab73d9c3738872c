/*
 * Builds and parses header strings made of '|'-separated fields, most of them prefixed pairs such
 * as key=, trackId=, type= and pntid=. buildHeader joins the fields in a fixed order and adds
 * pntid only when a parent id is given. Each getter splits the string again and returns the text
 * after its prefix in the first field that starts with it.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.util.StringUtil;

public class VddkHeader {

  public VddkHeader() {
    // nop
  }

  /**
   * Returns the text following the given prefix in the first '|'-separated field that starts
   * with it, or an empty string.
   */
  private static String extractValue(String hField, String name) {
    // A missing field yields an empty string, not null, so callers test for empty text.
    String ret = "";

    String[] listData = StringUtil.split(hField, "|");
    if (listData != null) {
      for (int i = 0; i < listData.length; i++) {
        String szData = listData[i];
        // Matching is by prefix and the first match wins, so field order decides which field is
        // returned.
        if (szData.startsWith(name)) {
          ret = StringUtil.removePrefix(szData, name);
          break;
        }
      }
    }

    return ret;
  }

  public static String buildHeader(String keyVal, String key, String trackId, String type,
      String name, String pntid) {
    String value = "";

    value += "" + keyVal
        + "|"
        + "key=" + key
        + "|"
        + "trackId=" + trackId
        + "|"
        + "type=" + type
        + "|"
        + "" + name;

    // A null or empty parent id leaves the field out, so getParentId on the result returns an
    // empty string.
    if (pntid != null && !"".equals(pntid))
      value += "|pntid=" + pntid;

    return value;
  }

  public static String toHeaderString(String formated) {
    return "" + formated;
  }

  public static boolean isHeader(String value) {
    return value.startsWith("");
  }

  public static String getFirstField(String hField) {
    return VddkHeader.extractValue(hField, "");
  }

  public static String getKeyValue(String hField) {
    return VddkHeader.extractValue(hField, "key=");
  }

  public static String getTrackId(String hField) {
    return VddkHeader.extractValue(hField, "trackId=");
  }

  public static String getEntryName(String hField) {
    return VddkHeader.extractValue(hField, "");
  }

  public static String getParentId(String hField) {
    return VddkHeader.extractValue(hField, "pntid=");
  }


}
