/*
 * Resource table that maps generated keys to the message names used for backup exceptions.
 */
package com.ixdaria.obc;

public class ErrorMessages
  extends ResourceMessages {
  /**
   * Each key comes from a nextId call, made in the order the fields are declared.
   */
  public final static String UNKNOWN_EXPT_KEY = ResourceMessages.nextId(),
      EXPT_AUTH_FAILED_KEY = ResourceMessages.nextId(),
      OUT_OF_SEQ_EXPT_KEY = ResourceMessages.nextId(),
      INVALID_OPTION_EXPT_KEY = ResourceMessages.nextId(),
      INVALID_TRANSFER_MODE_EXPT_KEY = ResourceMessages.nextId(),
      EXPT_CORRUPTED_BLOCK_KEY = ResourceMessages.nextId(),
      EXPT_UNKNOWN_BLOCK_KEY = ResourceMessages.nextId(),
      EXPT_CANNOT_CONNECT_KEY = ResourceMessages.nextId();

  /**
   * Pairs each generated key with its message name; the keys must be set before this array is
   * built, and the field order above ensures that.
   */
  final static Object[][] contents =
      {
      {UNKNOWN_EXPT_KEY, "UNKNOWN_EXPT"},
      {EXPT_AUTH_FAILED_KEY, "EXPT_AUTH_FAILED"},
      {OUT_OF_SEQ_EXPT_KEY, "OUT_OF_SEQ_EXPT"},
      {INVALID_OPTION_EXPT_KEY, "INVALID_OPTION_EXPT"},
      {INVALID_TRANSFER_MODE_EXPT_KEY, "INVALID_TRANSFER_MODE_EXPT"},
      {EXPT_CORRUPTED_BLOCK_KEY, "EXPT_CORRUPTED_BLOCK"},
      {EXPT_UNKNOWN_BLOCK_KEY, "EXPT_UNKNOWN_BLOCK"},
      {EXPT_CANNOT_CONNECT_KEY, "EXPT_CANNOT_CONNECT"}
  };

  /**
   * Constructs a <code>ErrorMessages</code>.
   */

  public ErrorMessages() {
  }

  /**
   * Returns the shared static array itself, so a change to an entry is seen by every instance.
   */
  public final Object[][] getContents() {
    return contents;
  }
}
