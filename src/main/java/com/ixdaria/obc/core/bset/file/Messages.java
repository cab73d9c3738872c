package com.ixdaria.obc.core.bset.file;

import com.ixdaria.obc.core.BackupContext;

/**
 * The backup's messages, as the file tasks read them.
 */
class Messages
{
	static String getMessage(String key, Object... values)
	{
		return BackupContext.getResources().getMessage(key, values);
	}
}
