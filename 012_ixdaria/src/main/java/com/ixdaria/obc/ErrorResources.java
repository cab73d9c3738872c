/*
 * Error message table: each key comes from nextKey in declaration order, and CONTENTS pairs it
 * with a resource name. getContents returns that one shared array rather than a copy, so changes
 * to it affect every caller.
 */
package com.ixdaria.obc;

import com.ixdaria.backup.LocaleUtil;

public class ErrorResources
    extends LocaleUtil {

  public final static String KEY_UNKNOWN = nextKey();

  public final static String KEY_AUTH_FAILED = nextKey();

  public final static String KEY_OUT_OF_SEQ = nextKey();

  public final static String KEY_INVALID_OPTION = nextKey();

  public final static String KEY_INVALID_TRANSFER_MODE = nextKey();

  public final static String KEY_CORRUPTED_BLOCK = nextKey();

  public final static String KEY_UNKNOWN_BLOCK = nextKey();

  public final static String KEY_CANNOT_CONNECT = nextKey();

  /**
   * The keys are declared above so that their static initializers run first; placed below, these
   * rows would hold null keys. The trailing comma adds no extra row.
   */
  static final Object[][] CONTENTS = {
      {
      KEY_UNKNOWN, "UNKNOWN_EXPT"
      }
      ,
      {
      KEY_AUTH_FAILED, "EXPT_AUTH_FAILED"
      }
      ,
      {
      KEY_OUT_OF_SEQ, "OUT_OF_SEQ_EXPT"
      }
      ,
      {
      KEY_INVALID_OPTION, "INVALID_OPTION_EXPT"
      }
      ,
      {
      KEY_INVALID_TRANSFER_MODE, "INVALID_TRANSFER_MODE_EXPT"
      }
      ,
      {
      KEY_CORRUPTED_BLOCK, "EXPT_CORRUPTED_BLOCK"
      }
      ,
      {
      KEY_UNKNOWN_BLOCK, "EXPT_UNKNOWN_BLOCK"
      }
      ,
      {
      KEY_CANNOT_CONNECT, "EXPT_CANNOT_CONNECT"
      }
      ,
  };

  public final Object[][] getContents() {
    return CONTENTS;
  }
}
