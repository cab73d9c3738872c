/*
 * Five methods ask LicenseConfig: two names for the language switch, two for the domain switch,
 * and simple mode. The rest return constants: false, null, an empty string, or a key size of 256.
 * resourceSupport is the one mutable field; it starts false and can be set by any caller.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.ui.LicenseConfig;

import java.util.Vector;

/**
 * What a customised installation hides or presets in the windows (see LicenseConfig, which reads
 * custom.xml). The custom settings hold only the language switch; every other part stays as in the
 * plain client: shown, not preset, no restrictions.
 */
public class FeatureFlags
{
	/** Files keep their resource forks (Mac) when restored. */
	public static boolean resourceSupport = false;

	public static boolean isLanguageSelectorHidden()
	{
		return LicenseConfig.isLanguageHidden();
	}

	/**
	 * Same answer as isLanguageSelectorHidden; both read one LicenseConfig setting.
	 */
	public static boolean hideLanguagePanel()
	{
		return LicenseConfig.isLanguageHidden();
	}

	public static boolean isDomainEnabled()
	{
		return LicenseConfig.isDomainEnabled();
	}

	/**
	 * Same answer as isDomainEnabled, so the split cannot be turned on by itself.
	 */
	public static boolean isDomainSplitEnabled()
	{
		return LicenseConfig.isDomainEnabled();
	}

	public static boolean isSimpleMode()
	{
		return LicenseConfig.isSimpleMode();
	}

	/** Null: every backup set type is offered. */
	public static Vector getAvailableTypes()
	{
		// Callers must read null as no restriction, not as an empty list.
		return null;
	}

	/** Null: the version list keeps its own entries. */
	public static Vector getBackupSetTypes()
	{
		return null;
	}

	/** The preset encryption ("CUSTOM", "PWD"); none when the key dialog is shown. */
	public static String getEncryptionType()
	{
		return "";
	}

	public static String getCustomKey()
	{
		// An empty key goes with the empty preset from getEncryptionType.
		return "";
	}

	public static int getKeySize()
	{
		// This is 256 whatever getEncryptionType gives, while the four-string EncryptionSettings
		// constructor uses 128.
		return 256;
	}

	public static boolean skipEncryptionStep()
	{
		// False with isSkipEncryptKeyDialog below, so the encryption step and key dialog are
		// always shown.
		return false;
	}

	public static boolean isSkipEncryptKeyDialog()
	{
		return false;
	}

	public static boolean isAutoConnect()
	{
		// This and the next four flags return false: no auto connect, no silent setup, no
		// restrictions, no Windows user check.
		return false;
	}

	public static boolean isSilentSetup()
	{
		return false;
	}

	public static boolean isRestricted()
	{
		return false;
	}

	public static boolean isWindowsUserCheckEnabled()
	{
		return false;
	}

	public static boolean isLogViewDisabled()
	{
		// Log viewing and log access are never turned off.
		return false;
	}

	public static boolean isLogAccessDisabled()
	{
		return false;
	}

	public static boolean isAboutHidden()
	{
		// From here to the end, each method returns false, so each part it names is shown; a
		// change here takes effect for every caller without custom.xml.
		return false;
	}

	public static boolean isAdvancedHidden()
	{
		return false;
	}

	public static boolean isBackupHidden()
	{
		return false;
	}

	public static boolean isBackupScheduleHidden()
	{
		return false;
	}

	public static boolean isBackupSetButtonHidden()
	{
		return false;
	}

	public static boolean isBackupSourceHidden()
	{
		return false;
	}

	public static boolean isCdpHidden()
	{
		return false;
	}

	public static boolean isCmdToolHidden()
	{
		return false;
	}

	public static boolean isDecryptFilesHidden()
	{
		return false;
	}

	public static boolean isDecryptLocalCopyHidden()
	{
		return false;
	}

	public static boolean isEncryptionHidden()
	{
		return false;
	}

	public static boolean isEncryptionMaskHidden()
	{
		return false;
	}

	public static boolean isEncryptionSettingHidden()
	{
		return false;
	}

	public static boolean isExtraBackupHidden()
	{
		return false;
	}

	public static boolean isExtraSettingHidden()
	{
		return false;
	}

	public static boolean isFileDecryptHidden()
	{
		return false;
	}

	public static boolean isFilterHidden()
	{
		return false;
	}

	public static boolean isGeneralSettingHidden()
	{
		return false;
	}

	public static boolean isInfileDeltaHidden()
	{
		return false;
	}

	public static boolean isLocalCopyDecryptHidden()
	{
		return false;
	}

	public static boolean isLocalCopyHidden()
	{
		return false;
	}

	public static boolean isLogSettingHidden()
	{
		return false;
	}

	public static boolean isLogoHidden()
	{
		return false;
	}

	public static boolean isOptionsHidden()
	{
		return false;
	}

	public static boolean isRecycleBinHidden()
	{
		return false;
	}

	public static boolean isRestoreHidden()
	{
		return false;
	}

	public static boolean isRetentionHidden()
	{
		return false;
	}

	public static boolean isRetentionSettingHidden()
	{
		return false;
	}

	public static boolean isScheduleHidden()
	{
		return false;
	}

	public static boolean isServerHidden()
	{
		return false;
	}

	public static boolean isSettingAdvancedHidden()
	{
		return false;
	}

	public static boolean isSourceHidden()
	{
		return false;
	}

	public static boolean isTempDirHidden()
	{
		return false;
	}

	public static boolean isHelpHidden()
	{
		return false;
	}

	public static boolean isSettingFilterHidden()
	{
		return false;
	}

	public static boolean isSettingGeneralHidden()
	{
		return false;
	}

	public static boolean isSettingOptionHidden()
	{
		return false;
	}

	public static boolean isSettingRetentionHidden()
	{
		return false;
	}
}
