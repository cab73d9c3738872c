package com.ixdaria.obc;

import com.ixdaria.backup.LocaleUtil;

/**
 * Base of the message tables: each subclass numbers its keys with nextKey() and lists its
 * messages in getContents().
 */
public abstract class MessageResources extends LocaleUtil {
}
