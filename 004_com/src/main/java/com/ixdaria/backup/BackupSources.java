/*
 * Builds the list of backup source types the client offers and answers feature questions from the
 * license settings of the current client context. getSources combines static platform flags with
 * per-source hide flags from the license into one cached Vector of ScheduleTypeItem entries, each
 * made by addSource. Every other method calls getLicense afresh and forwards to the matching
 * license accessor. When there is no context or license, each falls back to a fixed default: false
 * for the feature checks, except that three of them return true outright on platforms outside
 * their guard.
 */
package com.ixdaria.backup;

import java.util.Vector;

public class BackupSources {
    /**
     * Filled once by the first getSources call and returned as the same Vector to every later
     * caller. License or flag changes after that call do not alter the list, and any change a
     * caller makes to it is seen by all callers.
     */
    private static Vector cachedSources = null;

    /**
     * Appends one item whose id is the source key and whose label comes from BackupSetTypes for
     * that key. A null key or a null list adds nothing.
     */
    public static final void addSource(String source, Vector list) {
        if ((source == null) || (list == null))
            return;
        list.add(new ScheduleTypeItem(source, BackupSetTypes.getBackupSetTypeName(source)));
        return;
    }

    /**
     * Each block adds its source only when the platform guard holds and the license is absent or
     * does not hide it, so a missing license shows every source the platform allows. Entries
     * appear in the order of the checks. Example: on a non-Windows platform with supportsLotus,
     * excludesMySql and both backup-support flags false, and no license, the list gets three
     * entries: FILE, then the excludesMySql-guarded entry, then the entry guarded by
     * isOracleHidden.
     */
    public static final Vector getSources() {
        XmlSettings license = null;

        if (cachedSources != null) {
            return cachedSources;
        }
        license = getLicense();
        cachedSources = new Vector();
        if ((license == null) || (!license.isFileHidden())) {
            addSource("FILE", cachedSources);
        }
        // Both entries in this block share one guard: either platform flag, plus a single license
        // hide flag that covers both.
        if (((PlatformFlags.isWindows) || (PlatformFlags.supportsLotus))
                && ((license == null) || (!license.isLotusHidden()))) {
            addSource("Lotus Domino", cachedSources);
            addSource("Lotus Notes", cachedSources);
        }
        if ((PlatformFlags.isWindows)
                && ((license == null) || (!license.isExchangeServerHidden()))) {
            addSource("Microsoft Exchange Server", cachedSources);
        }
        if ((PlatformFlags.isWindows)
                && ((license == null) || (!license.isExchangeMailHidden()))) {
            addSource("Microsoft Exchange Mail (MAPI)", cachedSources);
        }
        if ((PlatformFlags.isWindows)
                && ((license == null) || (!license.isMsSqlHidden()))) {
            addSource("Microsoft SQL Server", cachedSources);
        }
        if ((!PlatformFlags.excludesMySql)
                && ((license == null) || (!license.isMySqlHidden()))) {
            addSource("MySQL", cachedSources);
        }
        if ((license == null) || (!license.isOracleHidden())) {
            addSource("Oracle Database Server", cachedSources);
        }
        if ((PlatformFlags.isWindows)
                && ((license == null) || (!license.isSystemStateHidden()))) {
            addSource("System State", cachedSources);
        }
        if ((PlatformFlags.isWindows)
                && ((license == null) || (!license.isShadowProtectHidden()))) {
            addSource("ShadowProtect Bare Metal", cachedSources);
        }
        // Either of the two backup-support flags enables this entry; isWindows is not required.
        if (((PlatformFlags.supportsWindowsBackup) || (PlatformFlags.supportsWindowsServerBackup))
                && ((license == null) || (!license.isWindowsSystemBackupHidden()))) {
            addSource("Microsoft Windows System Backup", cachedSources);
        }
        return cachedSources;
    }

    /**
     * Reads the custom config of the current ObcConfig from ClientContext. It returns null when
     * there is no current config, and every caller treats that null as having no license.
     */
    public static final XmlSettings getLicense() {
        ObcConfig cfg = ClientContext.getCurrent();

        if (cfg != null) {
            return cfg.getCustomConfig();
        }
        return null;
    }

    /**
     * Returns false under the OBM context whatever the license says. Otherwise it returns the
     * license's restriction flag, or false when there is no license.
     */
    public static final boolean isRestricted() {
        XmlSettings license = getLicense();

        if ((!ClientContext.isObm()) && (license != null)) {
            return license.isRestricted();
        }
        return false;
    }

    /**
     * Most boolean getters from here on share one pattern: a fresh getLicense lookup on each call,
     * then the license value, or false when the license is null.
     */
    public static final boolean isSiteLicensed() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isSiteLicensed();
        }
        return false;
    }

    public static final boolean isClusterEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isClusterEnabled();
        }
        return false;
    }

    public static final boolean isOfflineEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isOfflineEnabled();
        }
        return false;
    }

    public static final boolean isRemoteEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isRemoteEnabled();
        }
        return false;
    }

    public static final boolean isCompressionEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isCompressionEnabled();
        }
        return false;
    }

    public static final boolean isDedupEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isDedupEnabled();
        }
        return false;
    }

    public static final boolean isEncryptionEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isEncryptionEnabled();
        }
        return false;
    }

    public static final boolean isSnapshotEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isSnapshotEnabled();
        }
        return false;
    }

    public static final boolean isImageEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isImageEnabled();
        }
        return false;
    }

    public static final boolean isReplicationEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isReplicationEnabled();
        }
        return false;
    }

    public static final boolean isTapeEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isTapeEnabled();
        }
        return false;
    }

    /**
     * The license is consulted only on Windows or when supportsMail is set, and there a missing
     * license means false. On any other platform the answer is true without reading the license.
     */
    public static final boolean isMailEnabled() {
        XmlSettings license = null;

        if ((PlatformFlags.isWindows)
                || (PlatformFlags.supportsMail)) {
            license = getLicense();

            if (license != null) {
                return license.isMailEnabled();
            }
            return false;
        }
        return true;
    }

    public static final boolean isCloudEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isCloudEnabled();
        }
        return false;
    }

    public static final boolean isBareMetalEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isBareMetalEnabled();
        }
        return false;
    }

    public static final boolean isBlockLevelEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isBlockLevelEnabled();
        }
        return false;
    }

    public static final boolean isGranularEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isGranularEnabled();
        }
        return false;
    }

    /**
     * Works like isMailEnabled but is gated on isWindows alone: non-Windows platforms get true,
     * and Windows without a license gets false.
     */
    public static final boolean isSystemStateEnabled() {
        XmlSettings license = null;

        if (PlatformFlags.isWindows) {
            license = getLicense();

            if (license != null) {
                return license.isSystemStateEnabled();
            }
            return false;
        }
        return true;
    }

    public static final boolean isArchiveEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isArchiveEnabled();
        }
        return false;
    }

    public static final boolean isDatabaseEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isDatabaseEnabled();
        }
        return false;
    }

    public static final boolean isVirtualEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isVirtualEnabled();
        }
        return false;
    }

    public static final boolean isLotusEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isLotusEnabled();
        }
        return false;
    }

    /**
     * Uses the same gate as isSystemStateEnabled: true off Windows, the license value on Windows,
     * and false there when there is no license.
     */
    public static final boolean isExchangeEnabled() {
        XmlSettings license = null;

        if (PlatformFlags.isWindows) {
            license = getLicense();

            if (license != null) {
                return license.isExchangeEnabled();
            }
            return false;
        }
        return true;
    }

    public static final boolean isSqlEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isSqlEnabled();
        }
        return false;
    }

    public static final boolean isSharePointEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isSharePointEnabled();
        }
        return false;
    }

    public static final boolean isTrialEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isTrialEnabled();
        }
        return false;
    }

    public static final boolean isStreamingEnabled() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.isStreamingEnabled();
        }
        return false;
    }

    /**
     * Takes the value from the license's getPassword accessor; with no license it returns
     * NOENCRYPT.
     */
    public static final String getEncryptionAlgorithm() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.getPassword();
        }
        return "NOENCRYPT";
    }

    /**
     * Returns the license's getKeySize value, or 256 when there is no license.
     */
    public static final int getEncryptionKeyBits() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.getKeySize();
        }
        return 256;
    }

    public static final String getEncryptionKeyText() {
        XmlSettings license = getLicense();

        if (license != null) {
            return license.getEncryptionKeyText();
        }
        return "";
    }
}
