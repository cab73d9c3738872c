/*
 * Message bundle for Exchange backup errors. Each key constant takes an id from nextId() in
 * declaration order, and contents pairs each id with its message text. getContents hands that
 * table to the ResourceMessages base.
 */
package com.ixdaria.obc;

public class ExchangeErrorMessages extends ResourceMessages {

	public static final String unknownExpt = nextId();
	public static final String authFailedKey = nextId();
	public static final String outOfSeqKey = nextId();
	public static final String invalidOptionKey = nextId();
	public static final String invalidTransferModeKey = nextId();
	public static final String corruptedBlockKey = nextId();
	public static final String unknownBlockKey = nextId();
	public static final String cannotConnectKey = nextId();
	public static final String loggedFsStoppedKey = nextId();

	/**
	 * Static fields initialise in textual order, so these rows see the ids assigned above. Moving
	 * this array above the constants would store null keys.
	 */
	protected static final Object[][] contents =
	        {
	                { unknownExpt, "UNKNOWN_EXPT" },
	                { authFailedKey, "EXPT_AUTH_FAILED" },
	                { outOfSeqKey, "OUT_OF_SEQ_EXPT" },
	                { invalidOptionKey, "INVALID_OPTION_EXPT" },
	                { invalidTransferModeKey, "INVALID_TRANSFER_MODE_EXPT" },
	                { corruptedBlockKey, "EXPT_CORRUPTED_BLOCK" },
	                { unknownBlockKey, "EXPT_UNKNOWN_BLOCK" },
	                { cannotConnectKey, "EXPT_CANNOT_CONNECT" },
	                { loggedFsStoppedKey, "LoggedFileSystem has stopped" },
	        };

	/**
	 * @return java.lang.Object[][]
	 */
	public final Object[][] getContents() {
		return contents;
	}

}
