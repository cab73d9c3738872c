/*
 * Resource bundle for exception messages: each key comes from nextKey() and is paired with its
 * text in the messages table, which getContents returns.
 */
package com.ixdaria.backup;

public class ExceptionRes
	extends LocaleUtil
{
	public static final String KEY_UNKNOWN_EXPT = nextKey();
	public static final String KEY_EXPT_AUTH_FAILED = nextKey();
	public static final String KEY_OUT_OF_SEQ_EXPT = nextKey();
	public static final String KEY_INVALID_OPTION_EXPT = nextKey();	
	public static final String KEY_INVALID_TRANSFER_MODE_EXPT = nextKey();	
	public static final String KEY_EXPT_CORRUPTED_BLOCK = nextKey();	
	public static final String KEY_EXPT_UNKNOWN_BLOCK = nextKey();	
	public static final String KEY_EXPT_CANNOT_CONNECT = nextKey();	
	public static final String KEY_LOGGED_FS_STOPPED = nextKey();	

    /**
     * Static fields initialize in textual order, so the keys above must stay ahead of this table,
     * or the table would hold null keys.
     */
    protected static final Object[][] messages =
    {
		{ KEY_UNKNOWN_EXPT, "UNKNOWN_EXPT"},
		{ KEY_EXPT_AUTH_FAILED, "EXPT_AUTH_FAILED"},
		{ KEY_OUT_OF_SEQ_EXPT, "OUT_OF_SEQ_EXPT"},
		{ KEY_INVALID_OPTION_EXPT, "INVALID_OPTION_EXPT"},
		{ KEY_INVALID_TRANSFER_MODE_EXPT, "INVALID_TRANSFER_MODE_EXPT"},
		{ KEY_EXPT_CORRUPTED_BLOCK, "EXPT_CORRUPTED_BLOCK"},
		{ KEY_EXPT_UNKNOWN_BLOCK, "EXPT_UNKNOWN_BLOCK"},
		{ KEY_EXPT_CANNOT_CONNECT, "EXPT_CANNOT_CONNECT"},
		{ KEY_LOGGED_FS_STOPPED, "LoggedFileSystem has stopped"}
    };

    public final Object[][] getContents() {
        return messages;
    }
}
