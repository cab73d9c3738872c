package com.ixdaria.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppConstantsTest
{
	/** The paths a request is built from, as the request classes join them for the obm product. */
	@Test
	void obmRequestPaths()
	{
		AppConstants platform = new ObmProductSettings();
		assertEquals("/obs/obm5.5/file/LogInfo.do",
				platform.getLogBaseUrl() + "LogInfo." + AppConstants.PAGE_EXTENSION);
		assertEquals("/obs/restore/obm5.5/listBackupFile.do",
				"/obs/restore/" + platform.getPathPrefix() + "5.5" + "/listBackupFile.do");
		assertEquals("/obs/obm5.5/", platform.getRootPath());
		assertTrue(platform.isLocalCopySupported());
	}

	/** The acb product names its getters differently; each is reached under the other name too. */
	@Test
	void acbNamesReachedUnderObmNames()
	{
		AppConstants platform = new AcbPathConfig();
		assertEquals("acb", platform.getProductCode());
		assertEquals("/obs/acb5.5/", platform.getBasePath());
		assertEquals("/obs/acb5.5/msexchange/", platform.getMsExchangePath());
		assertEquals("BS_ACB_START", platform.getStartMessageKey());
		assertFalse(platform.supportsLocalBackup());
		assertFalse(platform.isCompressionEnabled());
	}
}
