/*
 * Fixed AppConstants settings for the product named "acb". They give one root directory and a
 * subdirectory beneath it for each backup source type, and each path ends in a slash so that file
 * names can be appended directly. The class also supplies the start marker string and returns
 * false for all three flags.
 */
package com.ixdaria.backup;

public class AcbPathConfig extends AppConstants {
   public final String getProductName() {
      return "acb";
   }

   public final String getRootPath() {
      return "/obs/acb5.5/";
   }

   /**
    * CdpDeletedFileLog and UpdatedFileLog append their log file names to this path when this class
    * is the platform configuration.
    */
   public final String getFilePath() {
      return "/obs/acb5.5/file/";
   }

   public final String getMssqlPath() {
      return "/obs/acb5.5/mssql/";
   }

   public final String getExchangePath() {
      return "/obs/acb5.5/msexchange/";
   }

   public final String getOracleDbPath() {
      return "/obs/acb5.5/oracledb/";
   }

   public final String getNotesPath() {
      return "/obs/acb5.5/notes/";
   }

   public final String getDominoPath() {
      return "/obs/acb5.5/domino/";
   }

   public final String getMysqlPath() {
      return "/obs/acb5.5/mysql/";
   }

   public final String getSystemStatePath() {
      return "/obs/acb5.5/systemstate/";
   }

   public final String getShadowProtectBareMetalPath() {
      return "/obs/acb5.5/shadowProtectBareMetal/";
   }

   public final String getWinServer2008BareMetalPath() {
      return "/obs/acb5.5/winServer2008BareMetal/";
   }

   public final String getMapiMailPath() {
      return "/obs/acb5.5/mapimail/";
   }

   public final String getAdsPath() {
      return "/obs/acb5.5/ads/";
   }

   public final String getStartMarker() {
      return "BS_ACB_START";
   }

   public final boolean isFlagA() {
      return false;
   }

   public final boolean isFlagB() {
      return false;
   }

   public final boolean isFlagC() {
      return false;
   }
}
