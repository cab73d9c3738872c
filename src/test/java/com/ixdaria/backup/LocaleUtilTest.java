package com.ixdaria.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class LocaleUtilTest
{
	/** A resource class numbers its keys with nextKey and finds each text by that key. */
	@Test
	void resourceClassFindsTextByKey()
	{
		ExceptionRes res = new ExceptionRes();
		assertEquals("LoggedFileSystem has stopped", res.getMessage(ExceptionRes.KEY_LOGGED_FS_STOPPED));
		assertEquals("EXPT_AUTH_FAILED", res.getString(ExceptionRes.KEY_EXPT_AUTH_FAILED));
		assertNotEquals(ExceptionRes.KEY_UNKNOWN_EXPT, ExceptionRes.KEY_EXPT_AUTH_FAILED);
	}

	/** An instance made with a bundle name reads that bundle, under getString and getMessage alike. */
	@Test
	void namedBundleReadByEveryLookup()
	{
		LocaleUtil ui = new LocaleUtil("com.ixdaria.backup.LocaleUtilTestRes");
		assertEquals("Name", ui.getString("NAME"));
		assertEquals("Set 'daily' saved", ui.formatMessage("SAVED", "daily"));
		assertEquals("MISSING", ui.getMessage("MISSING"));
	}
}
