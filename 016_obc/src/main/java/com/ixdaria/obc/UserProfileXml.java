/*
 * Converts a user profile between XML and this object's fields. parse and loadStatus expect a ROOT
 * element whose first child is the user element, followed by BACKUP_SET siblings, and writeXml
 * emits the same shape. Reading shares a cursor, the nodeEnum and currentNode fields. Each section
 * reader advances that cursor over consecutive siblings with its own tag, so the readers must run
 * in the order the writers emit sections. An ERROR attribute on the user element becomes a login
 * exception before anything is stored. On writing, host attributes are rewritten relative to this
 * computer's name.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import com.ixdaria.backup.ConfigurationFile;

public class UserProfileXml extends BaseXmlCodec {
    /**
     * Written after most elements so each one sits on its own line; the value comes from the
     * running JVM, so output written on different platforms differs only in line endings.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Only the stream constructor sets this, and readUser calls getConfig() on it, so parse needs
     * an instance built that way; it is also handed to every BackupSetInfo and BackupSetModeInfo
     * created while reading.
     */
    private AppContext context;

    private XmlNodeHelper xmlHelper;

    /**
     * Cursor over the siblings being read: readUser points it at ROOT's children after the user
     * element, and readBackupSets replaces it with each backup set's own children in turn.
     */
    private Enumeration nodeEnum;

    /**
     * Element under the cursor; a section reader starts with it on the first candidate element and
     * returns with it on the first element it did not consume, or still on the last consumed
     * element when the enumeration ran out.
     */
    private XmlElement currentNode;

    /**
     * Parses immediately, so an unreadable stream, a wrong root or an ERROR attribute on the user
     * element makes construction itself throw.
     */
    public UserProfileXml(AppContext context, InputStream stream) throws XmlParseException, LoginException {
        this.context = context;
        xmlHelper = new XmlNodeHelper();
        parse(stream);
    }

    /**
     * Leaves context null; such an instance can be filled through setters and written, but parse
     * reaches context.getConfig() in readUser.
     */
    public UserProfileXml() {
        xmlHelper = new XmlNodeHelper();
    }

    public final void parse(InputStream stream) throws XmlParseException, LoginException {
        // The first element under the parsed document must be ROOT; nextElement is called without
        // a hasMoreElements check, so an empty document does not reach requireName.
        XmlElement root = xmlHelper.parseDocument(stream);
        Enumeration enum_ = root.elements();
        XmlElement ev = (XmlElement)enum_.nextElement();

        xmlHelper.requireName(ev, "ROOT");
        readUser(ev);
    }

    /**
     * Writes the non-plain form as UTF-8 through writeTo; writeTo already closes the stream
     * through its writer, and the finally here also closes it if writeTo fails before that writer
     * exists.
     */
    public final void writeToFile(File file) throws IOException {
        OutputStream stream = new SafeFileOutputStream(new FileOutputStream(file));

        try {
            writeTo(stream);
        }
        finally {
            stream.close();
        }
    }

    /**
     * Produces the plain form, writeXml with plainXml true, in which schedule and CDP hosts that
     * belong to another computer appear as "?"; 4096 is only the initial buffer size and the
     * StringWriter grows as needed.
     */
    public final String toXmlString() throws IOException {
        StringWriter writer = new StringWriter(4096);

        writeXml(writer, true);

        return writer.toString();
    }

    /**
     * "UTF8" is the JVM's name for UTF-8 encoding; closing the buffered writer also closes the
     * OutputStreamWriter and with it the caller's stream, so the stream cannot be used again after
     * this call.
     */
    public final void writeTo(OutputStream stream) throws IOException {
        Writer writer = new BufferedWriter(new OutputStreamWriter(stream, "UTF8"));

        try {
            writeXml(writer, false);
        }
        finally {
            writer.close();
        }
    }

    /**
     * Emits ROOT, then USER with its attributes and CONTACT children, then every BACKUP_SET as a
     * sibling of USER; the order of attributes does not matter to readUser, which looks each one
     * up by name, but the element order does.
     */
    public final void writeXml(Writer writer, boolean plainXml) throws IOException {
        writer.write("<ROOT>");
        writer.write("<");

        writer.write("USER");
        writer.write(stringAttr("LOGIN_NAME", getLoginName()));
        writer.write(stringAttr("PASSWORD", getPassword()));
        writer.write(stringAttr("ALIAS", getAlias()));
        writer.write(stringAttr("LANGUAGE", getLanguage()));
        writer.write(stringAttr("TYPE", getType()));
        writer.write(stringAttr("TIMEZONE", getTimezone()));
        writer.write(stringAttr("BACKUP_HOST", getBackupHost()));
        writer.write(stringAttr("DISABLED", getDisabled()));
        // dateAttr writes milliseconds from Date.getTime, the same number readUser feeds back into
        // new Date(long), so each of these three dates must be non-null when writing.
        writer.write(dateAttr("REGISTRATION_DATE", getRegistrationDate()));
        writer.write(dateAttr("LAST_LOGIN", getLastLogin()));
        writer.write(dateAttr("LAST_BACKUP", getLastBackup()));
        writer.write(longAttr("DATA_SIZE", getDataSize()));
        writer.write(longAttr("RETAIN_SIZE", getRetainSize()));
        writer.write(longAttr("DATA_FILE", getDataFile()));
        writer.write(longAttr("RETAIN_FILE", getRetainFile()));
        writer.write(longAttr("TOTAL_UPLOAD_SIZE", getTotalUploadSize()));
        writer.write(longAttr("TOTAL_UPLOAD_FILE", getTotalUploadFile()));
        writer.write(longAttr("TOTAL_RESTORE_SIZE", getTotalRestoreSize()));
        writer.write(longAttr("TOTAL_RESTORE_FILE", getTotalRestoreFile()));
        writer.write(longAttr("LAST_UPLOAD_SIZE", getLastUploadSize()));
        writer.write(longAttr("LAST_UPLOAD_FILE", getLastUploadFile()));
        writer.write(longAttr("LAST_BACKUP_REMINDER_REPORT", getLastBackupReminderReport()));

        writer.write(longAttr("QUOTA", getQuota()));
        writer.write(stringAttr("UPGRADE", getUpgrade()));
        writer.write(stringAttr("EMAIL_NOTIFY", getEmailNotify()));
        writer.write(intAttr("TOTAL_BACKUP_JOB", getTotalBackupJob()));
        writer.write(longAttr("LAST_INACTIVE_REPORT", getLastInactiveReport()));
        writer.write(intAttr("TOTAL_RESTORE_JOB", getTotalRestoreJob()));

        writer.write(stringAttr("ENABLED_MSSQL", getEnabledMssql()));
        writer.write(stringAttr("ENABLED_MSEXCHANGE", getEnabledMsExchange()));
        writer.write(stringAttr("ENABLED_ORACLE", getEnabledOracle()));
        writer.write(stringAttr("ENABLED_LOTUS_DOMINO", getEnabledLotusDomino()));
        writer.write(stringAttr("ENABLED_LOTUS_NOTES", getEnabledLotusNotes()));
        writer.write(stringAttr("ENABLED_MYSQL", getEnabledMysql()));
        writer.write(stringAttr("ENABLED_DELTA_BLOCK", getEnabledDeltaBlock()));
        writer.write(stringAttr("ENABLED_SHADOW_COPY", getEnabledShadowCopy()));
        writer.write(stringAttr("ENABLED_OFFLINE_BACKUP", getEnabledOfflineBackup()));
        writer.write(stringAttr("ENABLED_LOGOUT_BACKUP", getEnabledLogoutBackup()));
        // Written as a plain number; readUser turns a missing or empty LICENSE_TYPE back into -1,
        // so -1 survives a write and read unchanged.
        writer.write(intAttr("LICENSE_TYPE", getLicenseType()));
        writer.write(stringAttr("ENABLED_EXCHANGE_MAILBOX", getEnabledExchangeMailbox()));
        writer.write(boolAttr("ENABLED_NAS_CLIENT", isEnabledNasClient()));
        writer.write(intAttr("EXCHANGE_MAILBOX_QUOTA", getExchangeMailboxQuota()));
        writer.write(longAttr("TOTAL_UNCOMPRESS_FILE_SIZE", getTotalUncompressFileSize()));
        writer.write(longAttr("TOTAL_RETAIN_UNCOMPRESS", getTotalRetainUncompress()));

        writer.write(boolAttr("ENABLED_CDP", isEnabledCdp()));

        // Closes only the USER start tag; CONTACT elements go inside USER, while the backup sets
        // written below are placed after the closing USER tag, directly under ROOT.
        writer.write(">");
        writer.write(LINE_SEPARATOR);

        writeContacts(writer);

        writer.write("</USER>");
        writer.write(LINE_SEPARATOR);

        writeBackupSets(writer, plainXml);

        writer.write(LINE_SEPARATOR);
        writer.write("</ROOT>");
    }

    /**
     * Takes the first child of ROOT as the user element and hands the same enumeration on to
     * readBackupSets, so every sibling after the user element is a candidate backup set.
     */
    private final void readUser(XmlElement root) throws XmlDataException, LoginException {
        Enumeration enum_ = root.elements();
        Date date;

        XmlElement ve = (XmlElement)enum_.nextElement();
        String error = xmlHelper.getAttribute(ve, "ERROR");

        // A missing or empty ERROR means success. Each known code maps to its own LoginException
        // subtype, and any other non-empty value becomes a plain LoginException, so no field is
        // set when the server reports an error.
        if ("".equals(error) || error == null) {
        } else if ("CLIENT_TYPE_INCORRECT".equals(error)) {
            throw new ClientTypeException();
        } else if ("PASSWORD_INCORRECT".equals(error)) {
            throw new PasswordIncorrectException();
        } else if ("USER_NOT_EXIST".equals(error)) {
            throw new UserNotExistException();
        } else if ("USER_SUSPENDED".equals(error)) {
            throw new UserSuspendedException();
        } else if ("SERVER_STOPPED".equals(error)) {
            throw new ServerStoppedException();
        } else {
            throw new LoginException();
        }

        // Read attributes
        setLoginName(xmlHelper.getAttribute(ve, "LOGIN_NAME"));
        setPassword(xmlHelper.getAttribute(ve, "PASSWORD"));
        setAlias(xmlHelper.getAttribute(ve, "ALIAS"));
        setLanguage(xmlHelper.getAttribute(ve, "LANGUAGE"));
        setType(xmlHelper.getAttribute(ve, "TYPE"));
        setTimezone(xmlHelper.getAttribute(ve, "TIMEZONE"));
        setBackupHost(xmlHelper.getAttribute(ve, "BACKUP_HOST"));
        setDisabled(xmlHelper.getAttribute(ve, "DISABLED"));

        // These attributes have no defaults: Long.parseLong and Integer.parseInt throw
        // NumberFormatException for a null or non-numeric value, and since this is before the try
        // block the exception leaves parse. Example: "0" gives new Date(0).
        date = new Date(Long.parseLong(xmlHelper.getAttribute(ve, "REGISTRATION_DATE")));

        setRegistrationDate(date);

        date = new Date(Long.parseLong(xmlHelper.getAttribute(ve, "LAST_LOGIN")));

        setLastLogin(date);

        date = new Date(Long.parseLong(xmlHelper.getAttribute(ve, "LAST_BACKUP")));

        setLastBackup(date);
        setDataSize(Long.parseLong(xmlHelper.getAttribute(ve, "DATA_SIZE")));
        setDataFile(Long.parseLong(xmlHelper.getAttribute(ve, "DATA_FILE")));
        setRetainSize(Long.parseLong(xmlHelper.getAttribute(ve, "RETAIN_SIZE")));
        setRetainFile(Long.parseLong(xmlHelper.getAttribute(ve, "RETAIN_FILE")));
        setTotalUploadSize(Long.parseLong(xmlHelper.getAttribute(ve, "TOTAL_UPLOAD_SIZE")));
        setTotalUploadFile(Long.parseLong(xmlHelper.getAttribute(ve, "TOTAL_UPLOAD_FILE")));
        setTotalRestoreSize(Long.parseLong(xmlHelper.getAttribute(ve, "TOTAL_RESTORE_SIZE")));
        setTotalRestoreFile(Long.parseLong(xmlHelper.getAttribute(ve, "TOTAL_RESTORE_FILE")));
        setLastUploadSize(Long.parseLong(xmlHelper.getAttribute(ve, "LAST_UPLOAD_SIZE")));
        setLastUploadFile(Long.parseLong(xmlHelper.getAttribute(ve, "LAST_UPLOAD_FILE")));

        // Like the counters above, QUOTA and the job counts below are required numbers; only
        // attributes handled further down with an explicit null-or-empty check have fallbacks.
        setQuota(Long.parseLong(xmlHelper.getAttribute(ve, "QUOTA")));
        setUpgrade(xmlHelper.getAttribute(ve, "UPGRADE"));
        setTotalBackupJob(Integer.parseInt(xmlHelper.getAttribute(ve, "TOTAL_BACKUP_JOB")));
        setLastInactiveReport(Long.parseLong(xmlHelper.getAttribute(ve, "LAST_INACTIVE_REPORT")));
        setTotalRestoreJob(Integer.parseInt(xmlHelper.getAttribute(ve, "TOTAL_RESTORE_JOB")));
        setLastBackupReminderReport(Long.parseLong(xmlHelper.getAttribute(ve, "LAST_BACKUP_REMINDER_REPORT")));

        setEmailNotify(xmlHelper.getAttribute(ve, "EMAIL_NOTIFY"));

        // These three keep the raw attribute string, possibly null, while the flags that follow
        // are reduced to a boolean that is true only for exactly "Y", so a missing attribute gives
        // false there.
        setEnabledMssql(xmlHelper.getAttribute(ve, "ENABLED_MSSQL"));
        setEnabledMsExchange(xmlHelper.getAttribute(ve, "ENABLED_MSEXCHANGE"));
        setEnabledOracle(xmlHelper.getAttribute(ve, "ENABLED_ORACLE"));
        setEnabledLotusDomino("Y".equals(xmlHelper.getAttribute(ve, "ENABLED_LOTUS_DOMINO")));
        setEnabledLotusNotes("Y".equals(xmlHelper.getAttribute(ve, "ENABLED_LOTUS_NOTES")));
        setEnabledMysql("Y".equals(xmlHelper.getAttribute(ve, "ENABLED_MYSQL")));
        setEnabledDeltaBlock("Y".equals(xmlHelper.getAttribute(ve, "ENABLED_DELTA_BLOCK")));
        setEnabledNasClient("Y".equals(xmlHelper.getAttribute(ve, "ENABLED_NAS_CLIENT")));
        setEnabledShadowCopy("Y".equals(xmlHelper.getAttribute(ve, "ENABLED_SHADOW_COPY")));
        setEnabledOfflineBackup("Y".equals(xmlHelper.getAttribute(ve, "ENABLED_OFFLINE_BACKUP")));
        setEnabledLogoutBackup("Y".equals(xmlHelper.getAttribute(ve, "ENABLED_LOGOUT_BACKUP")));

        // read license type, default to -1
        String licenseType = xmlHelper.getAttribute(ve, "LICENSE_TYPE");
        // These later attributes get fallbacks: a missing or empty LICENSE_TYPE gives -1, and the
        // mailbox quota and both uncompressed totals below give 0; a present but non-numeric value
        // still throws NumberFormatException.
        setLicenseType((licenseType == null || "".equals(licenseType)) ? -1 : Integer.parseInt(licenseType));
        setEnabledExchangeMailbox("Y".equals(xmlHelper.getAttribute(ve, "ENABLED_EXCHANGE_MAILBOX")));

        String exchangeQuota = xmlHelper.getAttribute(ve, "EXCHANGE_MAILBOX_QUOTA");
        setExchangeMailboxQuota((exchangeQuota == null || "".equals(exchangeQuota)) ? 0 : Integer.parseInt(exchangeQuota));

        String totalUncompressFileSize = xmlHelper.getAttribute(ve, "TOTAL_UNCOMPRESS_FILE_SIZE");
        setTotalUncompressFileSize((totalUncompressFileSize == null || "".equals(totalUncompressFileSize)) ? 0 : Long.parseLong(totalUncompressFileSize));

        String totalRetainUncompress = xmlHelper.getAttribute(ve, "TOTAL_RETAIN_UNCOMPRESS");
        setTotalRetainUncompress((totalRetainUncompress == null || "".equals(totalRetainUncompress)) ? 0 : Long.parseLong(totalRetainUncompress));

        setEnabledCdp("Y".equals(xmlHelper.getAttribute(ve, "ENABLED_CDP")));

        // Contacts are children of the user element, not ROOT siblings, so reading them does not
        // move the enumeration used for backup sets.
        readContacts(ve);

        // Read BackupSets parameter ........................................
        nodeEnum = enum_;

        // The config flag records whether schedule hosts were already migrated; while it is
        // anything but "Y", including when there is no config at all, readBackupSets runs each
        // schedule host through resolveScheduleHost.
        boolean isSetVer52 = false;
        ConfigurationFile appConfig = context.getConfig();

        try {
            String appValue = "N";
            if (appConfig != null) {
                appValue = appConfig.getValue("SET_VERSION_52_SCHEDULE_TAG");
            }

            if ("Y".equals(appValue))
                isSetVer52 = true;

            // The first ROOT sibling after the user element becomes the cursor; with no sibling,
            // setBackupSets is not called and any backup sets already held stay as they were.
            if (enum_.hasMoreElements()) {
                currentNode = (XmlElement)enum_.nextElement();

                setBackupSets(readBackupSets(isSetVer52));
            }

            // After a pass without the flag it is stored as "Y" and saved, so the host rewrite
            // happens on one load only; this also happens when there were no backup sets to
            // rewrite.
            if (!isSetVer52 && appConfig != null) {
                appConfig.setValue("SET_VERSION_52_SCHEDULE_TAG", "Y");
                appConfig.save();
            }
        }
        catch (XmlDataException e) {
            throw e;
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Builds a fresh list from the CONTACT children of the user element, skipping any other tag,
     * and always replaces the contact list, so a user element without contacts leaves an empty
     * list rather than the old one.
     */
    private final void readContacts(XmlElement ve) throws XmlDataException {
        ArrayList rtn = new ArrayList();
        Enumeration enum_ = xmlHelper.getChildren(ve);

        while (enum_.hasMoreElements()) {
            XmlElement ele = (XmlElement) enum_.nextElement();
            if (!"CONTACT".equals(xmlHelper.getName(ele))) {
                continue;
            }
            String id = xmlHelper.getAttribute(ele, "ID");
            String name = xmlHelper.getAttribute(ele, "NAME");
            String email = xmlHelper.getAttribute(ele, "EMAIL");
            rtn.add(new ContactInfo(id, name, email));
        }
        setContacts(rtn);
    }

    /**
     * One self-closing CONTACT per entry; a null list writes nothing, and null ID, NAME or EMAIL
     * values become empty attributes through stringAttr.
     */
    private final void writeContacts(Writer writer) throws IOException {
        ArrayList contacts = getContacts();

        for (int i = 0; (contacts != null) && (i < contacts.size()); i++) {
            ContactInfo ci = (ContactInfo) contacts.get(i);

            writer.write("<");
            writer.write("CONTACT");
            writer.write(stringAttr("ID", ci.getId()));
            writer.write(stringAttr("NAME", ci.getName()));
            writer.write(stringAttr("EMAIL", ci.getEmail()));
            writer.write("/>");
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * Reads consecutive BACKUP_SET siblings starting at currentNode. The ROOT enumeration is
     * copied to a local first, because each set overwrites nodeEnum with its own children; the
     * local is what moves on to the next set.
     */
    private final ArrayList readBackupSets(boolean boolSetVersion52) throws XmlDataException {
        ArrayList rtn = new ArrayList();
        Enumeration enum_ = nodeEnum;
        XmlElement ele = currentNode;

        while (true) {
            // Stops at the first sibling that is not a BACKUP_SET, so nothing after it under ROOT
            // is read; getName is called with equals on its result, so it must not return null
            // here.
            if (!xmlHelper.getName(ele).equals("BACKUP_SET"))
                break;

            // read attributes
            String id = xmlHelper.getAttribute(ele, "ID");
            String name = xmlHelper.getAttribute(ele, "NAME");
            String type = xmlHelper.getAttribute(ele, "TYPE");
            String blockSizeStr = xmlHelper.getAttribute(ele, "TRANSFER_BLOCK_SIZE");
            // Each optional numeric attribute follows the same rule: missing or empty gives the
            // default, anything else must parse. Example: no TRANSFER_BLOCK_SIZE gives 262144,
            // "1024" gives 1024.
            long blockSize = (blockSizeStr == null || "".equals(blockSizeStr)) ? 262144L : Long.parseLong(blockSizeStr);

            // follow link
            String followLink = xmlHelper.getAttribute(ele, "FOLLOW_LINK");

            // for Oracle backup
            String oraAdmin = xmlHelper.getAttribute(ele, "ADMIN_USERNAME");
            String oraPass = xmlHelper.getAttribute(ele, "ADMIN_PASSWORD");
            String oraOhome = xmlHelper.getAttribute(ele, "WORKING_DIR");
            String oraSid = xmlHelper.getAttribute(ele, "ORACLE_SID");
            String oraTnsPort = xmlHelper.getAttribute(ele, "TNS_PORT");

            // oracle network service
            String oraHost = xmlHelper.getAttribute(ele, "ORACLE_HOST");
            String logDaysStr = xmlHelper.getAttribute(ele, "LOG_RETENTION_DAYS");
            // Same rule with a default of 60; a value such as "abc" throws NumberFormatException,
            // which readUser rethrows as an unchecked exception.
            int logDays = (logDaysStr == null || "".equals(logDaysStr)) ? 60 : Integer.parseInt(logDaysStr); // default to 60 days

            // for Lotus Notes backup
            String notesIni = xmlHelper.getAttribute(ele, "NOTES_INI");

            // for Windows System State backup
            String logOutType = xmlHelper.getAttribute(ele, "LOG_OUT_TYPE");
            // Only exactly "Y" counts as true; "y", "true" or a missing attribute all give false,
            // as for every flag read in this class.
            boolean systemStateExists = "Y".equals(xmlHelper.getAttribute(ele, "BACKUP_SYSTEM_STATE"));

            // for file share backup
            String domain = xmlHelper.getAttribute(ele, "LAN_DOMAIN");
            String lanUsername = xmlHelper.getAttribute(ele, "LAN_USERNAME");
            String lanPassword = xmlHelper.getAttribute(ele, "LAN_PASSWORD");

            // backup delta block
            boolean enabledDeltaBlock = "Y".equals(xmlHelper.getAttribute(ele, "ENABLE_DELTA_BLOCK"));

            // min delta file size
            String deltaFileSizeStr = xmlHelper.getAttribute(ele, "MIN_DELTA_FILE_SIZE");
            // The minimum delta file size falls back to 26214400, and the delta block size,
            // maximum delta count and ratio below fall back to -1, 100 and 50 respectively when
            // missing or empty.
            long deltaFileSize = (deltaFileSizeStr == null || "".equals(deltaFileSizeStr)) ? 26214400L : Long.parseLong(deltaFileSizeStr);

            // delta block size
            String deltaBlockSizeStr = xmlHelper.getAttribute(ele, "DELTA_BLOCK_SIZE");
            int deltaBlockSize = (deltaBlockSizeStr == null || "".equals(deltaBlockSizeStr)) ? -1 : Integer.parseInt(deltaBlockSizeStr);

            // max delta number
            String maxDeltaNumberStr = xmlHelper.getAttribute(ele, "MAX_DELTA_NO");
            int maxDeltaNumber = (maxDeltaNumberStr == null || "".equals(maxDeltaNumberStr)) ? 100 : Integer.parseInt(maxDeltaNumberStr);

            // max delta ratio
            String maxDeltaRatioStr = xmlHelper.getAttribute(ele, "MAX_DELTA_RATIO");
            int maxDeltaRatio = (maxDeltaRatioStr == null || "".equals(maxDeltaRatioStr)) ? 50 : Integer.parseInt(maxDeltaRatioStr);

            //enable shadow copy backup
            boolean enableShadowCopyBackup = "Y".equals(xmlHelper.getAttribute(ele, "ENABLED_SHADOW_COPY"));

            // logout backup reminder
            String logoutComputerName = xmlHelper.getAttribute(ele, "LOGOUT_BACKUP_REMINDER_COMPUTER_NAME");
            boolean enabledLogoutBackup = "Y".equals(xmlHelper.getAttribute(ele, "ENABLED_LOGOUT_BACKUP"));

            // A missing reminder computer name becomes this computer's name only when logout
            // backup is enabled, otherwise ""; a present name, even "", is kept. Example: no name
            // and ENABLED_LOGOUT_BACKUP="Y" gives Platform.getComputerName().
            if ((logoutComputerName == null) && enabledLogoutBackup) {
                logoutComputerName = Platform.getComputerName();
            }
            else {
                if (logoutComputerName == null) {
                    logoutComputerName = "";
                }
            }

            // offline backup computer name
            String offlineComputerName = xmlHelper.getAttribute(ele, "OFFLINE_BACKUP_COMPUTER_NAME");
            boolean enabledOfflineBackup = "Y".equals(xmlHelper.getAttribute(ele, "ENABLED_OFFLINE_BACKUP"));

            // Same rule as for the logout reminder: a missing name is filled with this computer's
            // name only when offline backup is enabled, and with "" otherwise.
            if ((offlineComputerName == null) && enabledOfflineBackup) {
                offlineComputerName = Platform.getComputerName();
            }
            else {
                if (offlineComputerName == null) {
                    offlineComputerName = "";
                }
            }

            // delete temp file
            boolean deleteTempFile = "Y".equals(xmlHelper.getAttribute(ele, "DELETE_TEMP_FILE"));

            // Interval day defaults to 1 and interval hour to 0, so a set with neither attribute
            // ends up with a one-day interval.
            String intervalDayStr = xmlHelper.getAttribute(ele, "BACKUP_INTERVAL_DAY");
            int intervalDay = (intervalDayStr == null || "".equals(intervalDayStr)) ? 1 : Integer.parseInt(intervalDayStr); // default to 1 day

            String intervalHourStr = xmlHelper.getAttribute(ele, "BACKUP_INTERVAL_HOUR");
            int intervalHour = (intervalHourStr == null || "".equals(intervalHourStr)) ? 0 : Integer.parseInt(intervalHourStr); //default to 0 hour

            // get last backup run and completion time
            String lastBackupCompleteStr = xmlHelper.getAttribute(ele, "LAST_BACKUP_COMPLETE");
            // Both the last-complete and last-run values below default to 0 when missing or empty,
            // so sets written before these attributes existed still load.
            long lastBackupComplete = (lastBackupCompleteStr == null || "".equals(lastBackupCompleteStr)) ? 0 : Long.parseLong(lastBackupCompleteStr);

            String lastBackupRunStr = xmlHelper.getAttribute(ele, "LAST_BACKUP_RUN");
            long lastBackupRun = (lastBackupRunStr == null || "".equals(lastBackupRunStr)) ? 0 : Long.parseLong(lastBackupRunStr);

            // Zero is treated like a missing value, so OFFLINE_NOTIFICATION_DAY="0" still gives 7;
            // any other number, negative ones included, is used as read.
            int offlineNotificationDay = 7; // default to 7 days
            String offlineNotificationStr = xmlHelper.getAttribute(ele, "OFFLINE_NOTIFICATION_DAY");
            if ((offlineNotificationStr != null) && !"".equals(offlineNotificationStr) && !offlineNotificationStr.equals("0")) {
                offlineNotificationDay = Integer.parseInt(offlineNotificationStr);
            }

            // default delta type
            String defaultDeltaType = xmlHelper.getAttribute(ele, "DEFAULT_DELTA_TYPE");

            // scheduler host
            String scheduleHost = (xmlHelper.getAttribute(ele, "SCHEDULE_HOST") == null) ? "" :
                                                                                    xmlHelper.getAttribute(ele, "SCHEDULE_HOST");

            // Only before the migration flag is set does the host go through resolveScheduleHost;
            // the value passed is never null, because a missing SCHEDULE_HOST was turned into ""
            // above.
            if (!boolSetVersion52) {
                scheduleHost = resolveScheduleHost(scheduleHost, id);
            }

            // backup set level user permission
            String bsetUploadPerm = xmlHelper.getAttribute(ele, "BSET_UPLOAD_PERMISSION");
            // Missing or empty means permission granted; otherwise only "Y" grants it. Example:
            // absent gives true, "N" gives false, "yes" gives false.
            boolean hasBackupSetLevelUserPermission = ((bsetUploadPerm == null) || "".equals(bsetUploadPerm)) ? true : "Y".equals(bsetUploadPerm);

            // move into the child elements of the backup set
            nodeEnum = xmlHelper.getChildren(ele);
            // Moves the cursor into this set's children; nextElement is called without a check, so
            // every BACKUP_SET must have at least one child element.
            currentNode = (XmlElement) nodeEnum.nextElement();

            // lists
            ArrayList selSrcList = readSelSources();
            // The section readers must keep this order, which is the order writeBackupSets emits.
            // Each one only checks the element under the cursor, so a section placed earlier than
            // expected is skipped and can hide every section after it.
            ArrayList deSrcList = readDeSources();
            RunBackupInfo runBackupInfo = readRunBackup();
            ArrayList dailyList = readDailySchedules();
            ArrayList weeklyList = readWeeklySchedules();
            ArrayList monthlyList = readMonthSchedules();
            ArrayList customList = readCustomSchedules();
            ArrayList filterList = readFilters();
            RetentionPolicyInfo retPolicy = readRetentionPolicy();
            FastBackupInfo fastBackup = readFastBackup();
            ArrayList shareList = readSharings();
            ArrayList preCmdList = readPreCmds();
            ArrayList postCmdList = readPostCmds();
            ArchiveInfo arInfo = readArchive();
            IntegrityCheckInfo iInfo = readIntegrityCheck();
            ArrayList allowedIpList = readAllowedIps();
            BackupSetModeInfo extLocalInfo = readExtraLocalBackup();
            DeltaWeeklyScheduleInfo deltaWeeklyInfo = readDeltaWeekly();
            DeltaMonthlyScheduleInfo deltaMonthlyInfo = readDeltaMonthly();

            // Continuous Data Protection
            CdpInfo cdpInfo = readCdp();

            // The CDP values are unpacked from cdpInfo into separate constructor arguments; the
            // CDP enabled flag is not among them and is set after construction below.
            BackupSetInfo bsInfo = new BackupSetInfo(context, id, name, blockSize, followLink, selSrcList, deSrcList,
                                                     dailyList, weeklyList, monthlyList, customList, filterList,
                                                     retPolicy, fastBackup, shareList, preCmdList, postCmdList,
                                                     arInfo, iInfo, allowedIpList, type, oraAdmin, oraPass,
                                                     oraOhome, oraSid, oraTnsPort, oraHost, logDays, extLocalInfo,
                                                     notesIni, systemStateExists, domain, lanUsername, lanPassword,
                                                     enabledDeltaBlock, deltaFileSize, deltaBlockSize, maxDeltaNumber,
                                                     maxDeltaRatio, enableShadowCopyBackup,
                                                     logoutComputerName, offlineComputerName, intervalDay, intervalHour,
                                                     lastBackupComplete, lastBackupRun, logOutType, offlineNotificationDay,
                                                     deleteTempFile, deltaWeeklyInfo, deltaMonthlyInfo, defaultDeltaType,
                                                     scheduleHost, hasBackupSetLevelUserPermission, runBackupInfo,
                                                     cdpInfo.getComputerName(), cdpInfo.getType(), cdpInfo.getTimeMarkInterval(),
                                                     cdpInfo.getMinUpdateInterval(),
                                                     cdpInfo.isExcludeSystemFiles(), cdpInfo.getSelectedSources(), cdpInfo.getFilters());

            // for SQL Server backup, fill in the computer name
            if (bsInfo.getType().equals("Microsoft SQL Server")) {
                // Only for this one backup-set type literal, the host field and the matching
                // selected sources are completed from the local host name; applySqlServerHostName
                // checks the type again itself.
                applySqlServerHostName(bsInfo);
            }

            // These statistics are set after construction and each defaults to 0 when missing or
            // empty; the attribute names must match those in writeBackupSets exactly for the
            // values to survive a write and read.
            String tmpStr = xmlHelper.getAttribute(ele, "NO_BSET_OF_FILES");
            int noOfFiles  = (tmpStr == null || "".equals(tmpStr)) ? 0 : Integer.parseInt(tmpStr);
            bsInfo.setNoOfFiles(noOfFiles);

            tmpStr = xmlHelper.getAttribute(ele, "TOTAL_BSET_SIZE");
            long totalSize = (tmpStr == null || "".equals(tmpStr)) ? 0L : Long.parseLong(tmpStr);
            bsInfo.setTotalSize(totalSize);

            tmpStr = xmlHelper.getAttribute(ele, "TOTAL_BEST_UNCOMPRESS_FILE_SIZE");
            long totalUncompressFileSize = (tmpStr == null || "".equals(tmpStr)) ? 0L : Long.parseLong(tmpStr);
            bsInfo.setTotalUncompressFileSize(totalUncompressFileSize);

            tmpStr = xmlHelper.getAttribute(ele, "TOTAL_BSET_RETAIN_UNCOMPRESS");
            long totalRetainUncompress = (tmpStr == null || "".equals(tmpStr)) ? 0L : Long.parseLong(tmpStr);
            bsInfo.setTotalRetainUncompress(totalRetainUncompress);

            tmpStr = xmlHelper.getAttribute(ele, "TOTAL_BSET_RETAIN_FILE_SIZE");
            long totalRetainFileSize = (tmpStr == null || "".equals(tmpStr)) ? 0L : Long.parseLong(tmpStr);
            bsInfo.setTotalRetainFileSize(totalRetainFileSize);

            tmpStr = xmlHelper.getAttribute(ele, "TOTAL_BSET_RETAIN_FILE_NO");
            int totalRetainFileNo = (tmpStr == null || "".equals(tmpStr)) ? 0 : Integer.parseInt(tmpStr);
            bsInfo.setTotalRetainFileNo(totalRetainFileNo);

            // The enabled flags read from attributes are applied here; writeBackupSets can later
            // turn them off through logoutReminderValue and offlineComputerValue.
            bsInfo.setLogoutBackupEnabled(enabledLogoutBackup);

            bsInfo.setOfflineBackupEnabled(enabledOfflineBackup);

            bsInfo.setCdpEnabled(cdpInfo.isEnabled());

            rtn.add(bsInfo);

            // The loop ends when ROOT has no more siblings; otherwise the next sibling is taken
            // and the tag test at the top of the loop decides whether it is another backup set.
            if (!enum_.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)enum_.nextElement();
            ele = currentNode;
        }

        return rtn;
    }

    private final void writeBackupSets(Writer writer, boolean plainXml) throws IOException {
        // Loop through each BackupSetInfo object in the list
        // and write the information to XML

        ArrayList bsList = getBackupSets();
        // Holds the backup set being written; each BACKUP_SET gets its attributes first, then its
        // child sections in the order readBackupSets consumes them, and a null list writes
        // nothing.
        BackupSetInfo bsint = null;

        for (int i = 0; ((bsList != null) && (i < bsList.size())); i++) {
            bsint = (BackupSetInfo)bsList.get(i);
            // write attribute
            writer.write("<BACKUP_SET");
            writer.write(stringAttr("ID", bsint.getId()));
            writer.write(stringAttr("NAME", bsint.getName()));
            writer.write(longAttr("TRANSFER_BLOCK_SIZE", bsint.getTransferBlockSize()));
            writer.write(stringAttr("FOLLOW_LINK", bsint.getFollowLink()));
            writer.write(stringAttr("TYPE", bsint.getType()));
            writer.write(stringAttr("ADMIN_USERNAME", bsint.getAdminUsername()));
            writer.write(stringAttr("ADMIN_PASSWORD", bsint.getAdminPassword()));
            writer.write(stringAttr("WORKING_DIR", bsint.getWorkingDir()));
            writer.write(stringAttr("ORACLE_SID", bsint.getOracleSid()));
            writer.write(stringAttr("TNS_PORT", bsint.getTnsPort()));
            writer.write(stringAttr("ORACLE_HOST", bsint.getOracleHost()));
            writer.write(intAttr("LOG_RETENTION_DAYS", bsint.getLogRetentionDays()));
            writer.write(stringAttr("NOTES_INI", bsint.getNotesIni()));
            writer.write(boolAttr("BACKUP_SYSTEM_STATE", bsint.isBackupSystemState()));
            writer.write(stringAttr("LAN_DOMAIN", bsint.getLanDomain()));
            writer.write(stringAttr("LAN_USERNAME", bsint.getLanUsername()));
            writer.write(stringAttr("LAN_PASSWORD", bsint.getLanPassword()));
            writer.write(boolAttr("ENABLE_DELTA_BLOCK", bsint.isDeltaBlockEnabled()));
            writer.write(longAttr("MIN_DELTA_FILE_SIZE", bsint.getMinDeltaFileSize()));
            writer.write(intAttr("DELTA_BLOCK_SIZE", bsint.getDeltaBlockSize()));
            writer.write(intAttr("MAX_DELTA_NO", bsint.getMaxDeltaNo()));
            writer.write(intAttr("MAX_DELTA_RATIO", bsint.getMaxDeltaRatio()));
            writer.write(boolAttr("ENABLED_SHADOW_COPY", bsint.isShadowCopyEnabled()));
            writer.write(intAttr("BACKUP_INTERVAL_DAY", bsint.getBackupIntervalDay()));
            writer.write(intAttr("BACKUP_INTERVAL_HOUR", bsint.getBackupIntervalHour()));
            writer.write(longAttr("LAST_BACKUP_COMPLETE", bsint.getLastBackupComplete()));
            writer.write(longAttr("LAST_BACKUP_RUN", bsint.getLastBackupRun()));
            writer.write(stringAttr("LOG_OUT_TYPE", bsint.getLogOutType()));
            writer.write(intAttr("OFFLINE_NOTIFICATION_DAY", bsint.getOfflineNotificationDay()));
            writer.write(boolAttr("DELETE_TEMP_FILE", bsint.isDeleteTempFile()));
            writer.write(stringAttr("DEFAULT_DELTA_TYPE", bsint.getDefaultDeltaType()));
            writer.write(intAttr("NO_BSET_OF_FILES", bsint.getNoOfFiles()));
            writer.write(longAttr("TOTAL_BSET_SIZE", bsint.getTotalSize()));
            writer.write(longAttr("TOTAL_BEST_UNCOMPRESS_FILE_SIZE", bsint.getTotalUncompressFileSize()));
            writer.write(longAttr("TOTAL_BSET_RETAIN_UNCOMPRESS", bsint.getTotalRetainUncompress()));
            writer.write(longAttr("TOTAL_BSET_RETAIN_FILE_SIZE", bsint.getTotalRetainFileSize()));
            writer.write(intAttr("TOTAL_BSET_RETAIN_FILE_NO", bsint.getTotalRetainFileNo()));
            // The host is written as this computer's name, as "", or as given or "?", depending on
            // where the host lives; see scheduleHostValue.
            writer.write(stringAttr("SCHEDULE_HOST", scheduleHostValue(bsint, plainXml)));
            writer.write(boolAttr("BSET_UPLOAD_PERMISSION", bsint.hasUploadPermission()));

            // Each of these two helpers may switch off its flag on bsint as a side effect, which
            // is why it runs before the ENABLED_ attribute that reports that flag.
            writer.write(stringAttr("LOGOUT_BACKUP_REMINDER_COMPUTER_NAME", logoutReminderValue(bsint)));
            writer.write(boolAttr("ENABLED_LOGOUT_BACKUP", bsint.isLogoutBackupEnabled()));
            writer.write(stringAttr("OFFLINE_BACKUP_COMPUTER_NAME", offlineComputerValue(bsint)));
            writer.write(boolAttr("ENABLED_OFFLINE_BACKUP", bsint.isOfflineBackupEnabled()));
            // write the tag ">"
            writer.write(">");
            writer.write(LINE_SEPARATOR);
            writeSelSources(writer, bsint);
            writeDeSources(writer, bsint);
            writeRunBackup(writer, bsint);
            writeDailySchedules(writer, bsint);
            writeWeeklySchedules(writer, bsint);
            writeMonthSchedules(writer, bsint);
            writeCustomSchedules(writer, bsint);
            writeFilters(writer, bsint);
            writeRetentionPolicy(writer, bsint);
            writeFastBackup(writer, bsint);
            writeSharings(writer, bsint);
            writePreCmds(writer, bsint);
            writePostCmds(writer, bsint);
            writeArchive(writer, bsint);
            writeIntegrityCheck(writer, bsint);
            writeAllowedIps(writer, bsint);
            writeExtraLocalBackup(writer, bsint);
            writeDeltaWeekly(writer, bsint);
            writeDeltaMonthly(writer, bsint);

            // writing cdp tag
            writeCdp(writer, bsint, plainXml);

            writer.write("</BACKUP_SET>");
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * Consumes consecutive SEL-SOURCE elements. Empty values and single characters other than "/"
     * are dropped but the cursor still advances past them; example: "/" is kept, while "C" and ""
     * are skipped.
     */
    private final ArrayList readSelSources() throws XmlDataException {
        ArrayList sourceList = new ArrayList();

        while ("SEL-SOURCE".equals(xmlHelper.getName(currentNode))) {
            // <SEL-SOURCE>
            String src = xmlHelper.getText(currentNode, "SEL-SOURCE");

            if ("".equals(src) || ((src.length() == 1) && !"/".equals(src))) {
                if (!nodeEnum.hasMoreElements()) {
                    break;
                }

                currentNode = (XmlElement)nodeEnum.nextElement();
                continue;
            }

            // On Windows a bare drive such as "D:" becomes "D:" plus the separator, so it names
            // the drive's root rather than a path relative to that drive's current directory.
            if (Platform.IS_WINDOWS && src.endsWith(":")) {
                src = src + File.separator;
            }

            sourceList.add(src);

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        // Runs after all sources are collected, so the case correction applies to every kept entry
        // at once.
        canonicalizePaths(sourceList);

        return sourceList;
    }

    /**
     * Each source becomes a SEL-SOURCE text element; entries are cast to String and must be
     * non-null, because writeElement calls toString on them.
     */
    private final void writeSelSources(Writer writer, BackupSetInfo bsint) throws IOException {
        ArrayList selSrcList = bsint.getSelectedSources();
        String selSrc = null;

        for (int i = 0; ((selSrcList != null) && (i < selSrcList.size())); i++) {
            selSrc = (String)selSrcList.get(i);
            writeElement(writer, "SEL-SOURCE", selSrc);
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * Same walk as readSelSources, but only empty values are dropped: single characters are kept
     * and drive letters get no trailing separator.
     */
    private final ArrayList readDeSources() throws XmlDataException {
        ArrayList sourceList = new ArrayList();

        while ("DE-SOURCE".equals(xmlHelper.getName(currentNode))) {
            // <DE-SOURCE>
            String src = xmlHelper.getText(currentNode, "DE-SOURCE");

            if ("".equals(src)) {
                if (!nodeEnum.hasMoreElements()) {
                    break;
                }

                currentNode = (XmlElement)nodeEnum.nextElement();
                continue;
            }

            sourceList.add(src);

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        canonicalizePaths(sourceList);

        return sourceList;
    }

    private final void writeDeSources(Writer writer, BackupSetInfo bsint) throws IOException {
        ArrayList deSrcList = bsint.getDeselectedSources();
        String deSrc = null;

        for (int i = 0; ((deSrcList != null) && (i < deSrcList.size())); i++) {
            deSrc = (String)deSrcList.get(i);
            writeElement(writer, "DE-SOURCE", deSrc);
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * Consumes consecutive DAILY_SCHEDULE siblings; hour, minute and duration are handed over as
     * strings, BACKUP_INTERVAL defaults to -1 when missing or empty, and shutdown is true only for
     * "Y".
     */
    private final ArrayList readDailySchedules() throws XmlDataException {
        ArrayList schList = new ArrayList();

        while ("DAILY_SCHEDULE".equals(xmlHelper.getName(currentNode))) {
            String id = xmlHelper.getAttribute(currentNode, "ID");
            String name = xmlHelper.getAttribute(currentNode, "NAME");
            String hour = xmlHelper.getAttribute(currentNode, "HOUR");
            String min = xmlHelper.getAttribute(currentNode, "MINUTE");
            String dur = xmlHelper.getAttribute(currentNode, "DURATION");
            String type = xmlHelper.getAttribute(currentNode, "BACKUP_TYPE");

            String intervalStr = xmlHelper.getAttribute(currentNode, "BACKUP_INTERVAL");
            int interval = (intervalStr == null || "".equals(intervalStr)) ? -1 : Integer.parseInt(intervalStr);
            boolean forceShutdown = "Y".equals(xmlHelper.getAttribute(currentNode, "SCHEDULE_SHUTDOWN"));
            DailyScheduleInfo schInfo = new DailyScheduleInfo(id, name, hour, min, dur, type, interval, forceShutdown);

            schList.add(schInfo);

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return schList;
    }

    /**
     * Time fields are written from the schedule's getTime() object as numbers, not from the
     * strings originally read, so the schedule object decides what is stored.
     */
    private final void writeDailySchedules(Writer writer, BackupSetInfo bsint) throws IOException {
        ArrayList schList = bsint.getDailySchedules();
        DailyScheduleInfo schInfo = null;

        for (int i = 0; ((schList != null) && (i < schList.size())); i++) {
            schInfo = (DailyScheduleInfo)schList.get(i);
            writer.write("<");
            writer.write("DAILY_SCHEDULE");
            writer.write(stringAttr("ID", schInfo.getId()));
            writer.write(stringAttr("NAME", schInfo.getName()));
            writer.write(intAttr("HOUR", schInfo.getTime().getHour()));
            writer.write(intAttr("MINUTE", schInfo.getTime().getMinute()));
            writer.write(intAttr("DURATION", schInfo.getTime().getDuration()));
            writer.write(stringAttr("BACKUP_TYPE", schInfo.getBackupType()));
            writer.write(intAttr("BACKUP_INTERVAL", schInfo.getBackupInterval()));

            writer.write(boolAttr("SCHEDULE_SHUTDOWN", schInfo.isShutdown()));
            writer.write("/>");
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * Day flags are true only for exactly "Y" and are passed in Sunday-to-Saturday order, the same
     * order writeWeeklySchedules reads back from getDays() indices 0 to 6.
     */
    private final ArrayList readWeeklySchedules() throws XmlDataException {
        ArrayList schList = new ArrayList();

        while ("WEEKLY_SCHEDULE".equals(xmlHelper.getName(currentNode))) {
            String id = xmlHelper.getAttribute(currentNode, "ID");
            String name = xmlHelper.getAttribute(currentNode, "NAME");
            String sun = xmlHelper.getAttribute(currentNode, "SUN");
            String mon = xmlHelper.getAttribute(currentNode, "MON");
            String tue = xmlHelper.getAttribute(currentNode, "TUE");
            String wed = xmlHelper.getAttribute(currentNode, "WED");
            String thu = xmlHelper.getAttribute(currentNode, "THU");
            String fri = xmlHelper.getAttribute(currentNode, "FRI");
            String sat = xmlHelper.getAttribute(currentNode, "SAT");
            String hour = xmlHelper.getAttribute(currentNode, "HOUR");
            String min = xmlHelper.getAttribute(currentNode, "MINUTE");
            String dur = xmlHelper.getAttribute(currentNode, "DURATION");
            String type = xmlHelper.getAttribute(currentNode, "BACKUP_TYPE");

            String intervalStr = xmlHelper.getAttribute(currentNode, "BACKUP_INTERVAL");
            int interval = (intervalStr == null || "".equals(intervalStr)) ? -1 : Integer.parseInt(intervalStr);
            boolean forceShutdown = "Y".equals(xmlHelper.getAttribute(currentNode, "SCHEDULE_SHUTDOWN"));
            WeeklyScheduleInfo schInfo = new WeeklyScheduleInfo(id, name, "Y".equals(sun), "Y".equals(mon),
                                                                "Y".equals(tue), "Y".equals(wed), "Y".equals(thu),
                                                                "Y".equals(fri), "Y".equals(sat), hour, min, dur, type,
                                                                interval, forceShutdown);

            schList.add(schInfo);

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return schList;
    }

    private final void writeWeeklySchedules(Writer writer, BackupSetInfo bsint) throws IOException {
        ArrayList schList = bsint.getWeeklySchedules();
        WeeklyScheduleInfo schInfo = null;

        for (int i = 0; ((schList != null) && (i < schList.size())); i++) {
            schInfo = (WeeklyScheduleInfo)schList.get(i);
            writer.write("<");

            // getDays() must hold at least seven entries, with index 0 as Sunday to match the
            // constructor order used in readWeeklySchedules.
            boolean[] weeklyDays = schInfo.getDays();
            // write attributes
            writer.write("WEEKLY_SCHEDULE");
            writer.write(stringAttr("ID", schInfo.getId()));
            writer.write(stringAttr("NAME", schInfo.getName()));
            writer.write(boolAttr("SUN", weeklyDays[0]));
            writer.write(boolAttr("MON", weeklyDays[1]));
            writer.write(boolAttr("TUE", weeklyDays[2]));
            writer.write(boolAttr("WED", weeklyDays[3]));
            writer.write(boolAttr("THU", weeklyDays[4]));
            writer.write(boolAttr("FRI", weeklyDays[5]));
            writer.write(boolAttr("SAT", weeklyDays[6]));
            writer.write(intAttr("HOUR", schInfo.getTime().getHour()));
            writer.write(intAttr("MINUTE", schInfo.getTime().getMinute()));
            writer.write(intAttr("DURATION", schInfo.getTime().getDuration()));
            writer.write(stringAttr("BACKUP_TYPE", schInfo.getBackupType()));
            writer.write(intAttr("BACKUP_INTERVAL", schInfo.getBackupInterval()));

            writer.write(boolAttr("SCHEDULE_SHUTDOWN", schInfo.isShutdown()));
            writer.write("/>");
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * DATE, OCCURRENCE and CRITERIA are passed as strings, while writeMonthSchedules writes DATE
     * back as a number from getDate().
     */
    private final ArrayList readMonthSchedules() throws XmlDataException {
        ArrayList schList = new ArrayList();

        while ("MONTH_SCHEDULE".equals(xmlHelper.getName(currentNode))) {
            String id = xmlHelper.getAttribute(currentNode, "ID");
            String name = xmlHelper.getAttribute(currentNode, "NAME");
            String date = xmlHelper.getAttribute(currentNode, "DATE");
            String occurrence = xmlHelper.getAttribute(currentNode, "OCCURRENCE");
            String criteria = xmlHelper.getAttribute(currentNode, "CRITERIA");
            String hour = xmlHelper.getAttribute(currentNode, "HOUR");
            String min = xmlHelper.getAttribute(currentNode, "MINUTE");
            String dur = xmlHelper.getAttribute(currentNode, "DURATION");
            String type = xmlHelper.getAttribute(currentNode, "BACKUP_TYPE");

            String intervalStr = xmlHelper.getAttribute(currentNode, "BACKUP_INTERVAL");
            int interval = (intervalStr == null || "".equals(intervalStr)) ? -1 : Integer.parseInt(intervalStr);
            boolean forceShutdown = "Y".equals(xmlHelper.getAttribute(currentNode, "SCHEDULE_SHUTDOWN"));
            MonthlyScheduleInfo schInfo = new MonthlyScheduleInfo(id, name, date, occurrence, criteria, hour, min,
                                                                  dur, type, interval, forceShutdown);

            schList.add(schInfo);

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return schList;
    }

    private final void writeMonthSchedules(Writer writer, BackupSetInfo bsint) throws IOException {
        ArrayList schList = bsint.getMonthlySchedules();
        MonthlyScheduleInfo schInfo = null;

        for (int i = 0; ((schList != null) && (i < schList.size())); i++) {
            schInfo = (MonthlyScheduleInfo)schList.get(i);
            writer.write("<");
            // write attributes
            writer.write("MONTH_SCHEDULE");
            writer.write(stringAttr("ID", schInfo.getId()));
            writer.write(stringAttr("NAME", schInfo.getName()));
            writer.write(stringAttr("OCCURRENCE", schInfo.getOccurrence()));
            writer.write(stringAttr("CRITERIA", schInfo.getCriteria()));
            writer.write(intAttr("DATE", schInfo.getDate()));
            writer.write(intAttr("HOUR", schInfo.getTime().getHour()));
            writer.write(intAttr("MINUTE", schInfo.getTime().getMinute()));
            writer.write(intAttr("DURATION", schInfo.getTime().getDuration()));
            writer.write(stringAttr("BACKUP_TYPE", schInfo.getBackupType()));
            writer.write(intAttr("BACKUP_INTERVAL", schInfo.getBackupInterval()));

            writer.write(boolAttr("SCHEDULE_SHUTDOWN", schInfo.isShutdown()));
            writer.write("/>");
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * Unlike the monthly schedule, DATE stays a string on both the read side and the write side.
     */
    private final ArrayList readCustomSchedules() throws XmlDataException {
        ArrayList schList = new ArrayList();

        while ("CUSTOM_SCHEDULE".equals(xmlHelper.getName(currentNode))) {
            // get attributes
            String id = xmlHelper.getAttribute(currentNode, "ID");
            String type = xmlHelper.getAttribute(currentNode, "BACKUP_TYPE");
            String name = xmlHelper.getAttribute(currentNode, "NAME");
            String date = xmlHelper.getAttribute(currentNode, "DATE");
            String hour = xmlHelper.getAttribute(currentNode, "HOUR");
            String min = xmlHelper.getAttribute(currentNode, "MINUTE");
            String dur = xmlHelper.getAttribute(currentNode, "DURATION");

            String intervalStr = xmlHelper.getAttribute(currentNode, "BACKUP_INTERVAL");
            int interval = (intervalStr == null || "".equals(intervalStr)) ? -1 : Integer.parseInt(intervalStr);
            boolean forceShutdown = "Y".equals(xmlHelper.getAttribute(currentNode, "SCHEDULE_SHUTDOWN"));
            CustomScheduleInfo schInfo = new CustomScheduleInfo(id, name, date, hour, min, dur, type, interval,
                                                                forceShutdown);

            schList.add(schInfo);

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return schList;
    }

    private final void writeCustomSchedules(Writer writer, BackupSetInfo bsint) throws IOException {
        ArrayList schList = bsint.getCustomSchedules();
        CustomScheduleInfo schInfo = null;

        for (int i = 0; ((schList != null) && (i < schList.size())); i++) {
            schInfo = (CustomScheduleInfo)schList.get(i);
            writer.write("<");
            // write attributes
            writer.write("CUSTOM_SCHEDULE");
            writer.write(stringAttr("ID", schInfo.getId()));
            writer.write(stringAttr("NAME", schInfo.getName()));
            writer.write(stringAttr("BACKUP_TYPE", schInfo.getBackupType()));
            writer.write(stringAttr("DATE", schInfo.getDate()));
            writer.write(intAttr("HOUR", schInfo.getTime().getHour()));
            writer.write(intAttr("MINUTE", schInfo.getTime().getMinute()));
            writer.write(intAttr("DURATION", schInfo.getTime().getDuration()));
            writer.write(intAttr("BACKUP_INTERVAL", schInfo.getBackupInterval()));

            writer.write(boolAttr("SCHEDULE_SHUTDOWN", schInfo.isShutdown()));
            writer.write("/>");
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * Each FILTER's PATTERN children are read through a separate enumeration, so the section
     * cursor does not move while patterns are collected; non-PATTERN children are ignored and
     * flags are true only for "Y".
     */
    private final ArrayList readFilters() throws XmlDataException {
        ArrayList fnList = new ArrayList();

        while ("FILTER".equals(xmlHelper.getName(currentNode))) {
            // <FILTER>

            // read attributes of FILTER
            String id = xmlHelper.getAttribute(currentNode, "ID");
            String name = xmlHelper.getAttribute(currentNode, "NAME");
            String topDir = xmlHelper.getAttribute(currentNode, "TOP_DIR");
            String type = xmlHelper.getAttribute(currentNode, "TYPE");
            String include = xmlHelper.getAttribute(currentNode, "INCLUDE");
            String only = xmlHelper.getAttribute(currentNode, "ONLY");
            String applyDir = xmlHelper.getAttribute(currentNode, "APPLY_DIR");
            String applyFile = xmlHelper.getAttribute(currentNode, "APPLY_FILE");

            // loop for Pattern
            ArrayList patterns = new ArrayList();
            Enumeration enum1 = xmlHelper.getChildren(currentNode);

            while (enum1.hasMoreElements()) {
                // <PATTERN>
                XmlElement cNode = (XmlElement)enum1.nextElement();

                if (!"PATTERN".equals(xmlHelper.getName(cNode)))
                    continue;
                String pattern = xmlHelper.getText(cNode, "PATTERN");

                patterns.add(pattern);
            }
            FilterConfig fnInfo = new FilterConfig(id, name, topDir, type, "Y".equals(include), "Y".equals(only),
                                                   "Y".equals(applyDir), "Y".equals(applyFile), patterns);

            fnList.add(fnInfo);

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return fnList;
    }

    /**
     * Patterns are written inside FILTER with no line breaks between them; only the closing tag is
     * followed by a separator.
     */
    private final void writeFilters(Writer writer, BackupSetInfo bsint) throws IOException {
        ArrayList fnList = bsint.getFilters();
        FilterConfig fnInfo = null;

        for (int i = 0; ((fnList != null) && (i < fnList.size())); i++) {
            fnInfo = (FilterConfig)fnList.get(i);
            writer.write("<");
            writer.write("FILTER");
            writer.write(stringAttr("ID", fnInfo.getId()));
            writer.write(stringAttr("NAME", fnInfo.getName()));
            writer.write(stringAttr("TYPE", fnInfo.getType()));
            writer.write(stringAttr("TOP_DIR", fnInfo.getTopDir()));
            writer.write(boolAttr("INCLUDE", fnInfo.isInclude()));
            writer.write(boolAttr("ONLY", fnInfo.isOnly()));
            writer.write(boolAttr("APPLY_DIR", fnInfo.isApplyDir()));
            writer.write(boolAttr("APPLY_FILE", fnInfo.isApplyFile()));
            writer.write(">");

            // write PATTERNs
            ArrayList patterns = fnInfo.getPatterns();
            String pattern = null;

            for (int j = 0; ((patterns != null) && (j < patterns.size())); j++) {
                pattern = (String)patterns.get(j);
                writeElement(writer, "PATTERN", pattern);
            }
            writer.write("</FILTER>");
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * Returns a default policy when no RETENTION_POLICY is under the cursor. When present, UNIT
     * and PERIOD must both exist: PERIOD goes through Integer.parseInt and UNIT is compared with
     * equals. With several in a row the last wins.
     */
    private final RetentionPolicyInfo readRetentionPolicy() throws XmlDataException {
        RetentionPolicyInfo retInfo = new RetentionPolicyInfo();

        while ("RETENTION_POLICY".equals(xmlHelper.getName(currentNode))) {
            String unit = xmlHelper.getAttribute(currentNode, "UNIT");
            String period = xmlHelper.getAttribute(currentNode, "PERIOD");

            // create new object for RetentionPolicyInfo
            retInfo = new RetentionPolicyInfo(unit, Integer.parseInt(period));

            // check the unit - default or customize
            if (unit.equals("CUSTOMIZE")) {
                // Must run before the cursor advances, because readRetentionSettings reads the
                // children of currentNode; the settings are stored into retInfo in place, so the
                // returned value is not needed.
                readRetentionSettings(retInfo);
            }

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return retInfo;
    }

    /**
     * Always writes one RETENTION_POLICY with its settings inside, whatever the unit, though
     * readRetentionPolicy reads the settings back only for CUSTOMIZE; getRetentionPolicy() must be
     * non-null.
     */
    private final void writeRetentionPolicy(Writer writer, BackupSetInfo bsint) throws IOException {
        RetentionPolicyInfo retInfo = bsint.getRetentionPolicy();

        writer.write("<");
        writer.write("RETENTION_POLICY");
        writer.write(stringAttr("UNIT", retInfo.getUnit()));
        writer.write(intAttr("PERIOD", retInfo.getPeriod()));
        writer.write(">");
        writer.write(LINE_SEPARATOR);

        writeRetentionSettings(writer, bsint);

        writer.write("</");
        writer.write("RETENTION_POLICY");
        writer.write(">");
        writer.write(LINE_SEPARATOR);
    }

    /**
     * START_HOUR and START_MINUTE must be numeric when the element is present. ENABLED is handed
     * over as the raw string, while writeIntegrityCheck writes Y or N from isEnabled().
     */
    private final IntegrityCheckInfo readIntegrityCheck() throws XmlDataException {
        IntegrityCheckInfo iInfo = new IntegrityCheckInfo();

        while ("INTEGRITY_CHECK".equals(xmlHelper.getName(currentNode))) {
            String enabled = xmlHelper.getAttribute(currentNode, "ENABLED");
            String freq = xmlHelper.getAttribute(currentNode, "FREQUENCY");
            String hour = xmlHelper.getAttribute(currentNode, "START_HOUR");
            String min = xmlHelper.getAttribute(currentNode, "START_MINUTE");

            iInfo = new IntegrityCheckInfo(enabled, freq, Integer.parseInt(hour), Integer.parseInt(min));

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return iInfo;
    }

    private final void writeIntegrityCheck(Writer writer, BackupSetInfo bsint) throws IOException {
        IntegrityCheckInfo iInfo = bsint.getIntegrityCheck();

        writer.write("<");
        writer.write("INTEGRITY_CHECK");
        writer.write(boolAttr("ENABLED", iInfo.isEnabled()));
        writer.write(stringAttr("FREQUENCY", iInfo.getFrequency()));
        writer.write(intAttr("START_HOUR", iInfo.getStartHour()));
        writer.write(intAttr("START_MINUTE", iInfo.getStartMinute()));
        writer.write("/>");
        writer.write(LINE_SEPARATOR);
    }

    /**
     * Without a FAST_BACKUP element the default FastBackupInfo is returned; ENABLED is true only
     * for "Y".
     */
    private final FastBackupInfo readFastBackup() throws XmlDataException {
        FastBackupInfo fbInfo = new FastBackupInfo();

        while ("FAST_BACKUP".equals(xmlHelper.getName(currentNode))) {
            String enabled = xmlHelper.getAttribute(currentNode, "ENABLED");
            String wdir = xmlHelper.getAttribute(currentNode, "WORKING_DIR");

            fbInfo = new FastBackupInfo("Y".equals(enabled), wdir);

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return fbInfo;
    }

    private final void writeFastBackup(Writer writer, BackupSetInfo bsint) throws IOException {
        FastBackupInfo fbInfo = bsint.getFastBackup();

        writer.write("<");
        writer.write("FAST_BACKUP");
        writer.write(boolAttr("ENABLED", fbInfo.isEnabled()));
        writer.write(stringAttr("WORKING_DIR", fbInfo.getWorkingDir()));
        writer.write("/>");
        writer.write(LINE_SEPARATOR);
    }

    /**
     * Collects consecutive SHARING siblings; all four attributes are kept as raw strings, possibly
     * null.
     */
    private final ArrayList readSharings() throws XmlDataException {
        ArrayList sharingList = new ArrayList();

        while ("SHARING".equals(xmlHelper.getName(currentNode))) {
            // <SHARING>
            String id = xmlHelper.getAttribute(currentNode, "ID");
            String dir = xmlHelper.getAttribute(currentNode, "DIR");
            String pwd = xmlHelper.getAttribute(currentNode, "PWD");
            String priv = xmlHelper.getAttribute(currentNode, "PRIV");
            SharingInfo siInfo = new SharingInfo(id, dir, pwd, priv);

            sharingList.add(siInfo);

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return sharingList;
    }

    /**
     * Writes the same four attributes that readSharings reads, taking PWD from getPassword() and
     * PRIV from getPrivilege().
     */
    private final void writeSharings(Writer writer, BackupSetInfo bsint) throws IOException {
        ArrayList sharingList = bsint.getSharings();
        SharingInfo siInfo = null;

        for (int i = 0; ((sharingList != null) && (i < sharingList.size())); i++) {
            siInfo = (SharingInfo)sharingList.get(i);
            writer.write("<");
            writer.write("SHARING");
            writer.write(stringAttr("ID", siInfo.getId()));
            writer.write(stringAttr("DIR", siInfo.getDir()));
            writer.write(stringAttr("PWD", siInfo.getPassword()));
            writer.write(stringAttr("PRIV", siInfo.getPrivilege()));
            writer.write("/>");
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * PATH holds the command itself, which writePreCmds fills from getCommand(); WORKING_DIR maps
     * to getWorkingDirectory().
     */
    private final ArrayList readPreCmds() throws XmlDataException {
        ArrayList preCmdList = new ArrayList();

        while ("PRE_CMD".equals(xmlHelper.getName(currentNode))) {
            // <PRE_CMD>

            // read attributes of PRE_CMD
            String id = xmlHelper.getAttribute(currentNode, "ID");
            String name = xmlHelper.getAttribute(currentNode, "NAME");
            String path = xmlHelper.getAttribute(currentNode, "PATH");
            String wdir = xmlHelper.getAttribute(currentNode, "WORKING_DIR");
            CommandEntry preCmdInfo = new CommandEntry(id, name, path, wdir);

            preCmdList.add(preCmdInfo);

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return preCmdList;
    }

    private final void writePreCmds(Writer writer, BackupSetInfo bsint) throws IOException {
        ArrayList preCmdList = bsint.getPreCommands();
        CommandEntry preCmdInfo = null;

        for (int i = 0; ((preCmdList != null) && (i < preCmdList.size())); i++) {
            preCmdInfo = (CommandEntry)preCmdList.get(i);
            writer.write("<");

            // write attributes of PRE_CMD
            writer.write("PRE_CMD");
            writer.write(stringAttr("ID", preCmdInfo.getId()));
            writer.write(stringAttr("NAME", preCmdInfo.getName()));
            writer.write(stringAttr("PATH", preCmdInfo.getCommand()));
            writer.write(stringAttr("WORKING_DIR", preCmdInfo.getWorkingDirectory()));
            writer.write("/>");
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * Same layout as PRE_CMD, collected into a separate list so pre and post commands never mix.
     */
    private final ArrayList readPostCmds() throws XmlDataException {
        ArrayList postCmdList = new ArrayList();

        while ("POST_CMD".equals(xmlHelper.getName(currentNode))) {
            // <POST_CMD>

            // read attributes of POST_CMD
            String id = xmlHelper.getAttribute(currentNode, "ID");
            String name = xmlHelper.getAttribute(currentNode, "NAME");
            String path = xmlHelper.getAttribute(currentNode, "PATH");
            String wdir = xmlHelper.getAttribute(currentNode, "WORKING_DIR");
            CommandEntry postCmdInfo = new CommandEntry(id, name, path, wdir);

            postCmdList.add(postCmdInfo);

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return postCmdList;
    }

    private final void writePostCmds(Writer writer, BackupSetInfo bsint) throws IOException {
        ArrayList postCmdList = bsint.getPostCommands();
        CommandEntry postCmdInfo = null;

        for (int i = 0; ((postCmdList != null) && (i < postCmdList.size())); i++) {
            postCmdInfo = (CommandEntry)postCmdList.get(i);
            writer.write("<");
            // write attributes of POST_CMD
            writer.write("POST_CMD");
            writer.write(stringAttr("ID", postCmdInfo.getId()));
            writer.write(stringAttr("NAME", postCmdInfo.getName()));
            writer.write(stringAttr("PATH", postCmdInfo.getCommand()));
            writer.write(stringAttr("WORKING_DIR", postCmdInfo.getWorkingDirectory()));
            writer.write("/>");
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * The four period flags are true only for "Y"; without an ARCHIVE element the default
     * ArchiveInfo is returned.
     */
    private final ArchiveInfo readArchive() throws XmlDataException {
        ArchiveInfo arInfo = new ArchiveInfo();

        while ("ARCHIVE".equals(xmlHelper.getName(currentNode))) {
            String weekly = xmlHelper.getAttribute(currentNode, "WEEKLY");
            String monthly = xmlHelper.getAttribute(currentNode, "MONTHLY");
            String qtrly = xmlHelper.getAttribute(currentNode, "QUARTERLY");
            String yearly = xmlHelper.getAttribute(currentNode, "YEARLY");

            arInfo = new ArchiveInfo("Y".equals(weekly), "Y".equals(monthly), "Y".equals(qtrly), "Y".equals(yearly));

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return arInfo;
    }

    private final void writeArchive(Writer writer, BackupSetInfo bsint) throws IOException {
        ArchiveInfo arInfo = bsint.getArchive();

        writer.write("<");
        writer.write("ARCHIVE");
        writer.write(boolAttr("WEEKLY", arInfo.isWeekly()));
        writer.write(boolAttr("MONTHLY", arInfo.isMonthly()));
        writer.write(boolAttr("QUARTERLY", arInfo.isQuarterly()));
        writer.write(boolAttr("YEARLY", arInfo.isYearly()));
        writer.write("/>");
        writer.write(LINE_SEPARATOR);
    }

    /**
     * Start and end addresses are kept as strings; nothing here parses or checks them.
     */
    private final ArrayList readAllowedIps() throws XmlDataException {
        ArrayList ipList = new ArrayList();

        while ("ALLOWED_IP".equals(xmlHelper.getName(currentNode))) {
            // <ALLOWED_IP>
            String id = xmlHelper.getAttribute(currentNode, "ID");
            String start = xmlHelper.getAttribute(currentNode, "START_IP");
            String end = xmlHelper.getAttribute(currentNode, "END_IP");
            AllowedIpInfo ipInfo = new AllowedIpInfo(id, start, end);

            ipList.add(ipInfo);

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return ipList;
    }

    private final void writeAllowedIps(Writer writer, BackupSetInfo bsint) throws IOException {
        ArrayList ipList = bsint.getAllowedIps();
        AllowedIpInfo ipInfo = null;

        for (int i = 0; ((ipList != null) && (i < ipList.size())); i++) {
            ipInfo = (AllowedIpInfo)ipList.get(i);
            writer.write("<");
            writer.write("ALLOWED_IP");
            writer.write(stringAttr("ID", ipInfo.getId()));
            writer.write(stringAttr("START_IP", ipInfo.getStartIp()));
            writer.write(stringAttr("END_IP", ipInfo.getEndIp()));
            writer.write("/>");
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * Starts from a default built with the context. SET_LOCAL_COPY_PERMISSION is the one flag that
     * defaults to true: anything but exactly "N", a missing attribute included, grants it, while
     * the others need "Y". PERIOD defaults to 0.
     */
    private final BackupSetModeInfo readExtraLocalBackup() throws XmlDataException {
        BackupSetModeInfo extInfo = new BackupSetModeInfo(context);

        while ("EXTRA_LOCAL_BACKUP".equals(xmlHelper.getName(currentNode))) {
            extInfo.setEnabled("Y".equals(xmlHelper.getAttribute(currentNode, "ENABLED")));
            extInfo.setZip("Y".equals(xmlHelper.getAttribute(currentNode, "ZIP")));
            extInfo.setBackupTo(xmlHelper.getAttribute(currentNode, "BACKUP_TO"));
            extInfo.setSkipOffsiteBackup("Y".equals(xmlHelper.getAttribute(currentNode, "SKIP_OFFSITE_BACKUP")));
            extInfo.setLocalCopyPermission(!"N".equals(xmlHelper.getAttribute(currentNode, "SET_LOCAL_COPY_PERMISSION")));
            extInfo.setRetentionEnabled("Y".equals(xmlHelper.getAttribute(currentNode, "ENABLE_RETENTION")));
            extInfo.setUnit(xmlHelper.getAttribute(currentNode, "UNIT"));

            String period = xmlHelper.getAttribute(currentNode, "PERIOD");

            extInfo.setPeriod((period == null) || "".equals(period) ? 0 : Integer.parseInt(period));

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return extInfo;
    }

    /**
     * Writes all eight attributes even when the feature is off, so reading the output back
     * restores every field.
     */
    private final void writeExtraLocalBackup(Writer writer, BackupSetInfo bsint) throws IOException {
        BackupSetModeInfo extInfo = bsint.getExtraLocalBackup();

        writer.write("<");
        writer.write("EXTRA_LOCAL_BACKUP");
        writer.write(boolAttr("ENABLED", extInfo.isEnabled()));
        writer.write(boolAttr("ZIP", extInfo.isZip()));
        writer.write(stringAttr("BACKUP_TO", extInfo.getBackupTo()));
        writer.write(boolAttr("SKIP_OFFSITE_BACKUP", extInfo.isSkipOffsiteBackup()));
        writer.write(boolAttr("SET_LOCAL_COPY_PERMISSION", extInfo.hasLocalCopyPermission()));
        writer.write(boolAttr("ENABLE_RETENTION", extInfo.isRetentionEnabled()));
        writer.write(stringAttr("UNIT", extInfo.getUnit()));
        writer.write(intAttr("PERIOD", extInfo.getPeriod()));
        writer.write("/>");
        writer.write(LINE_SEPARATOR);
    }

    /**
     * Writes the tag name raw and the text through XmlEscaper.escape; value must be non-null
     * because toString is called on it.
     */
    private final void writeElement(Writer writer, Object obj, Object value) throws IOException {
        writer.write("<");
        writer.write(obj.toString());
        writer.write(">");

        String tmpValue = value.toString();

        writer.write(XmlEscaper.escape(tmpValue));
        writer.write("</");
        writer.write(obj.toString());
        writer.write(">");
    }

    /**
     * Example: intAttr("HOUR", 7) gives the text space HOUR="7"; the leading space lets attributes
     * be written back to back after the tag name.
     */
    private final String intAttr(Object name, int value) {
        return stringAttr(name, Integer.toString(value));
    }

    /**
     * Writes Y or N, the form every reader in this class tests with "Y".equals, so both values
     * round-trip.
     */
    private final String boolAttr(Object name, boolean value) {
        return stringAttr(name, value ? "Y" : "N");
    }

    private final String longAttr(Object name, long value) {
        return stringAttr(name, Long.toString(value));
    }

    /**
     * The attribute holds the milliseconds from Date.getTime, and time must be non-null.
     */
    private final String dateAttr(Object name, Date time) {
        return longAttr(name, time.getTime());
    }

    /**
     * A null name gives "" so nothing is written; a null value gives an empty pair of quotes; any
     * other value goes through toString and XmlEscaper.escape.
     */
    private final String stringAttr(Object name, Object value) {
        if (name == null) {
            return "";
        }

        StringBuffer buf = new StringBuffer(100);

        buf.append(" ").append(name.toString()).append("=\"");

        if (value != null) {
            String tmpValue = value.toString();

            buf.append(XmlEscaper.escape(tmpValue));
        }

        buf.append("\"");

        return buf.toString();
    }

    /**
     * Sets the oracle host, when empty, and the SQL server sources to the computer name
     * @param bsInfo BackupSetInfo
     */
    private final void applySqlServerHostName(BackupSetInfo bsInfo) {
        //check for SQL server
        if (!"Microsoft SQL Server".equals(bsInfo.getType())) {
            return;
        }

        try {
            // The local host name is upper-cased, so a host called "box1" gives "BOX1"; if it
            // cannot be resolved, the UnknownHostException below is ignored and the backup set is
            // left as it was.
            String name = InetAddress.getLocalHost().getHostName().toUpperCase();
            String host = bsInfo.getOracleHost();

            // Only an empty or missing host field is filled in; a host already configured is kept.
            if ((host == null) || "".equals(host)) {
                bsInfo.setOracleHost(name);
            }

            ArrayList selSrcList = bsInfo.getSelectedSources();

            //check for the selection Source
            for (int i = 0; ((selSrcList != null) && (i < selSrcList.size())); i++) {
                String src = (String)selSrcList.get(i);

                // Entries equal to the type literal get the separator and the host name appended
                // at the same index, for example the literal followed by File.separator and
                // "BOX1".
                if (src.equals("Microsoft SQL Server")) {
                    selSrcList.set(i, (src + File.separator + name));
                }
            }
        }
        catch (UnknownHostException e) {
            // do nothing
        }
    }

    /**
     * Reads all retention settings from XML file and adds them to the {@link RetentionPolicyInfo} object
     * passed in.
     * @param rpInfo <code>RetentionPolicyInfo</code> object to store the values in.
     * @return <code>RetentionPolicyInfo</code> object contains settings read from XML file.
     * @throws XmlDataException
     */
    private final RetentionPolicyInfo readRetentionSettings(RetentionPolicyInfo rpInfo) throws XmlDataException {
        // Reads RETENTION_SETTING children of the element under the cursor, from the first child
        // up to the first other tag. With no children at all, rpInfo's settings are left
        // untouched; otherwise they are replaced by the new list.
        RetentionSettingInfo rsInfo = null;
        ArrayList rsList = new ArrayList();
        XmlElement ve = currentNode;

        Enumeration rsEnum = xmlHelper.getChildren(ve);
        XmlElement rsNode = null;

        if (rsEnum.hasMoreElements()) {
            rsNode = (XmlElement)rsEnum.nextElement();
        } else {
            return rpInfo;
        }

        while (true) {
            if (!"RETENTION_SETTING".equals(xmlHelper.getName(rsNode)))
                break;

            rsInfo = new RetentionSettingInfo();

            // get attributes
            String id = xmlHelper.getAttribute(rsNode, "ID");
            // A missing or empty ID gives 0 and a missing NAME gives "", and OVER_LAP_SENSITIVE
            // below is true only for "Y".
            long rsId = ((id == null) || "".equals(id)) ? 0 : Long.parseLong(id);

            rsInfo.setId(rsId);

            String name = xmlHelper.getAttribute(rsNode, "NAME");

            rsInfo.setName((name == null) ? "" : name);

            rsInfo.setOverlapSensitive("Y".equals(xmlHelper.getAttribute(rsNode, "OVER_LAP_SENSITIVE")));

            // Read the Settings
            rsList.add(readRetentionSettingDetails(rsInfo, rsNode));

            if (!rsEnum.hasMoreElements()) {
                break;
            }

            rsNode = (XmlElement)rsEnum.nextElement();
        }

        rpInfo.setSettings(rsList);

        return rpInfo;
    }

    /**
     * Reads all retention setting details from XML file and add the objects
     * to the <code>RetentionSettingInfo</code> object passed in.
     * @param rsInfo <code>RetentionSettingInfo</code> object to store the values in.
     * @param ve <code>XmlElement</code> object contains the retention setting element.
     * @return <code>RetentionSettingInfo</code> object contains settings read from XML file.
     * @throws XmlDataException
     */
    private final RetentionSettingInfo readRetentionSettingDetails(RetentionSettingInfo rsInfo, XmlElement ve) throws XmlDataException {
        // Walks the SETTING children in the same way, stopping at the first other tag, and adds
        // each parsed entry to rsInfo.
        XmlElement sNode = null;

        RetentionSettingEntry rseInfo = null;
        Enumeration sEnum = xmlHelper.getChildren(ve);

        if (sEnum.hasMoreElements()) {
            sNode = (XmlElement)sEnum.nextElement();
        } else {
            return rsInfo;
        }

        while (true) {
            if (!"SETTING".equals(xmlHelper.getName(sNode)))
                break;

            // get attributes
            String id = xmlHelper.getAttribute(sNode, "ID");
            long sId = ((id == null) || "".equals(id)) ? 0 : Long.parseLong(id);
            String name = xmlHelper.getAttribute(sNode, "NAME");

            name = (name == null) ? "" : name;

            String type = xmlHelper.getAttribute(sNode, "TYPE");

            type = (type == null) ? "" : type;

            String numToKeep = xmlHelper.getAttribute(sNode, "NUMBERS_TO_KEEP");

            // Missing or empty numeric fields are replaced by the string "-1" before
            // Integer.parseInt, so NUMBERS_TO_KEEP absent gives -1 and "5" gives 5; DAY, WEEK,
            // MONTH and YEAR below follow the same rule.
            numToKeep = ((numToKeep == null) || "".equals(numToKeep)) ? "-1" : numToKeep;

            int num = Integer.parseInt(numToKeep);
            String dateType = xmlHelper.getAttribute(sNode, "DATE_TYPE");

            dateType = (dateType == null) ? "" : dateType;

            boolean sun = "Y".equals(xmlHelper.getAttribute(sNode, "SUN"));
            boolean mon = "Y".equals(xmlHelper.getAttribute(sNode, "MON"));
            boolean tue = "Y".equals(xmlHelper.getAttribute(sNode, "TUE"));
            boolean wed = "Y".equals(xmlHelper.getAttribute(sNode, "WED"));
            boolean thu = "Y".equals(xmlHelper.getAttribute(sNode, "THU"));
            boolean fri = "Y".equals(xmlHelper.getAttribute(sNode, "FRI"));
            boolean sat = "Y".equals(xmlHelper.getAttribute(sNode, "SAT"));
            String day = xmlHelper.getAttribute(sNode, "DAY");

            day = ((day == null) || "".equals(day)) ? "-1" : day;

            int dayVal = Integer.parseInt(day);
            String week = xmlHelper.getAttribute(sNode, "WEEK");

            week = ((week == null) || "".equals(week)) ? "-1" : week;

            int weekVal = Integer.parseInt(week);
            String month = xmlHelper.getAttribute(sNode, "MONTH");

            month = ((month == null) || "".equals(month)) ? "-1" : month;

            int monthVal = Integer.parseInt(month);
            String year = xmlHelper.getAttribute(sNode, "YEAR");

            year = ((year == null) || "".equals(year)) ? "-1" : year;

            int yearVal = Integer.parseInt(year);

            rseInfo = new RetentionSettingEntry(sId, name, type, num, dateType, sun, mon, tue, wed, thu, fri, sat,
                                                dayVal, weekVal, monthVal, yearVal);

            // add the retention settings object
            rsInfo.addSetting(rseInfo);

            if (!sEnum.hasMoreElements()) {
                break;
            }

            sNode = (XmlElement)sEnum.nextElement();
        }

        return rsInfo;
    }

    /**
     * Writes all retention settings.
     * @param writer Writer object.
     * @param bsInfo BackupSetInfo object contains the retention settings.
     * @throws IOException
     */
    private final void writeRetentionSettings(Writer writer, BackupSetInfo bsInfo) throws IOException {
        // Each RETENTION_SETTING wraps its SETTING entries; the list from getSettings() must be
        // non-null, since iterator() is called on it directly.
        ArrayList rsList = null;

        rsList = bsInfo.getRetentionPolicy().getSettings();

        RetentionSettingInfo rsInfo = null;

        for (Iterator i = rsList.iterator(); i.hasNext(); ) {
            rsInfo = (RetentionSettingInfo)i.next();

            // Write the retention settings
            writer.write("<");
            writer.write("RETENTION_SETTING");
            writer.write(longAttr("ID", rsInfo.getId()));
            writer.write(stringAttr("NAME", rsInfo.getName()));
            // Written as Y or N by hand, the same form boolAttr produces and readRetentionSettings
            // tests for.
            writer.write(stringAttr("OVER_LAP_SENSITIVE", rsInfo.isOverlapSensitive() ? "Y" : "N"));
            writer.write(">");
            writer.write(LINE_SEPARATOR);

            writeRetentionSettingEntries(writer, rsInfo.getSettings());

            writer.write("</");
            writer.write("RETENTION_SETTING");
            writer.write(">");
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * Writes all retention setting entries.
     * @param writer Writer object.
     * @param rsList list of the retention setting entries.
     * @throws IOException
     */
    private final void writeRetentionSettingEntries(Writer writer, ArrayList rsList) throws IOException {
        // Writes every field of each entry; the -1 fallbacks from reading are written back as -1,
        // so a write and read keeps them.
        for (Iterator i = rsList.iterator(); i.hasNext(); ) {
            RetentionSettingEntry rsInfo = (RetentionSettingEntry)i.next();

            writer.write("<");
            writer.write("SETTING");
            writer.write(longAttr("ID", rsInfo.getId()));
            writer.write(stringAttr("NAME", rsInfo.getName()));
            writer.write(stringAttr("TYPE", rsInfo.getType()));
            writer.write(intAttr("NUMBERS_TO_KEEP", rsInfo.getNumbersToKeep()));
            writer.write(stringAttr("DATE_TYPE", rsInfo.getDateType()));
            writer.write(boolAttr("SUN", rsInfo.isSunday()));
            writer.write(boolAttr("MON", rsInfo.isMonday()));
            writer.write(boolAttr("TUE", rsInfo.isTuesday()));
            writer.write(boolAttr("WED", rsInfo.isWednesday()));
            writer.write(boolAttr("THU", rsInfo.isThursday()));
            writer.write(boolAttr("FRI", rsInfo.isFriday()));
            writer.write(boolAttr("SAT", rsInfo.isSaturday()));
            writer.write(intAttr("DAY", rsInfo.getDay()));
            writer.write(intAttr("WEEK", rsInfo.getWeek()));
            writer.write(intAttr("MONTH", rsInfo.getMonth()));
            writer.write(intAttr("YEAR", rsInfo.getYear()));
            writer.write("/>");
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * Replaces each path with its canonical path when the two differ only in letter case.
     */
    private final void canonicalizePaths(ArrayList path) {
        // Example: "c:\data" whose canonical form is "C:\Data" is replaced, while a path whose
        // canonical form differs in more than case keeps its original text; any exception from
        // getCanonicalPath leaves that entry as is.
        for (int i = 0; ((path != null) && (i < path.size())); i++) {
            String p = (String)path.get(i);
            File file = new File(p);

            try {
                String canPath = file.getCanonicalPath();

                if ((!p.equals(canPath)) && p.toLowerCase().equals(canPath.toLowerCase())) {
                    // Removing and then inserting at the same index keeps the entry's position, so
                    // the loop index stays valid.
                    path.remove(i);
                    path.add(i, canPath);
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Stores each day's raw attribute string at indices 0 (Sunday) to 6 (Saturday), the same
     * indices writeDeltaWeekly reads back from getDays().
     */
    private final DeltaWeeklyScheduleInfo readDeltaWeekly() throws XmlDataException {
        DeltaWeeklyScheduleInfo info = new DeltaWeeklyScheduleInfo();

        while ("DELTA_WEEKLY_SCHEDULE".equals(xmlHelper.getName(currentNode))) {
            info.setDay(0, xmlHelper.getAttribute(currentNode, "SUN"));
            info.setDay(1, xmlHelper.getAttribute(currentNode, "MON"));
            info.setDay(2, xmlHelper.getAttribute(currentNode, "TUE"));
            info.setDay(3, xmlHelper.getAttribute(currentNode, "WED"));
            info.setDay(4, xmlHelper.getAttribute(currentNode, "THU"));
            info.setDay(5, xmlHelper.getAttribute(currentNode, "FRI"));
            info.setDay(6, xmlHelper.getAttribute(currentNode, "SAT"));

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return info;
    }

    /**
     * getDays() must hold seven entries; a null day becomes an empty attribute through stringAttr.
     */
    private final void writeDeltaWeekly(Writer writer, BackupSetInfo bsint) throws IOException {
        DeltaWeeklyScheduleInfo info = bsint.getDeltaWeeklySchedule();

        writer.write("<");

        String[] days = info.getDays();

        writer.write("DELTA_WEEKLY_SCHEDULE");
        writer.write(stringAttr("SUN", days[0]));
        writer.write(stringAttr("MON", days[1]));
        writer.write(stringAttr("TUE", days[2]));
        writer.write(stringAttr("WED", days[3]));
        writer.write(stringAttr("THU", days[4]));
        writer.write(stringAttr("FRI", days[5]));
        writer.write(stringAttr("SAT", days[6]));
        writer.write("/>");
        writer.write(LINE_SEPARATOR);
    }

    /**
     * DATE defaults to 0 when missing or empty; OCCURRENCE, CRITERIA and the twelve month values
     * stay raw strings, with JAN at index 0 and DEC at index 11.
     */
    private final DeltaMonthlyScheduleInfo readDeltaMonthly() throws XmlDataException {
        DeltaMonthlyScheduleInfo info = new DeltaMonthlyScheduleInfo();

        while ("DELTA_MONTHLY_SCHEDULE".equals(xmlHelper.getName(currentNode))) {
            String date = xmlHelper.getAttribute(currentNode, "DATE");

            info.setDate(((date == null) || "".equals(date)) ? 0 : Integer.parseInt(date));
            info.setOccurrence(xmlHelper.getAttribute(currentNode, "OCCURRENCE"));
            info.setCriteria(xmlHelper.getAttribute(currentNode, "CRITERIA"));
            info.setMonth(0, xmlHelper.getAttribute(currentNode, "JAN"));
            info.setMonth(1, xmlHelper.getAttribute(currentNode, "FEB"));
            info.setMonth(2, xmlHelper.getAttribute(currentNode, "MAR"));
            info.setMonth(3, xmlHelper.getAttribute(currentNode, "APR"));
            info.setMonth(4, xmlHelper.getAttribute(currentNode, "MAY"));
            info.setMonth(5, xmlHelper.getAttribute(currentNode, "JUN"));
            info.setMonth(6, xmlHelper.getAttribute(currentNode, "JUL"));
            info.setMonth(7, xmlHelper.getAttribute(currentNode, "AUG"));
            info.setMonth(8, xmlHelper.getAttribute(currentNode, "SEP"));
            info.setMonth(9, xmlHelper.getAttribute(currentNode, "OCT"));
            info.setMonth(10, xmlHelper.getAttribute(currentNode, "NOV"));
            info.setMonth(11, xmlHelper.getAttribute(currentNode, "DEC"));

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return info;
    }

    /**
     * Writes DATE as a number and the months from getMonths() indices 0 to 11, mirroring
     * readDeltaMonthly.
     */
    private final void writeDeltaMonthly(Writer writer, BackupSetInfo bsint) throws IOException {
        DeltaMonthlyScheduleInfo info = bsint.getDeltaMonthlySchedule();

        writer.write("<");

        String[] months = info.getMonths();

        writer.write("DELTA_MONTHLY_SCHEDULE");
        writer.write(intAttr("DATE", info.getDate()));
        writer.write(stringAttr("OCCURRENCE", info.getOccurrence()));
        writer.write(stringAttr("CRITERIA", info.getCriteria()));
        writer.write(stringAttr("JAN", months[0]));
        writer.write(stringAttr("FEB", months[1]));
        writer.write(stringAttr("MAR", months[2]));
        writer.write(stringAttr("APR", months[3]));
        writer.write(stringAttr("MAY", months[4]));
        writer.write(stringAttr("JUN", months[5]));
        writer.write(stringAttr("JUL", months[6]));
        writer.write(stringAttr("AUG", months[7]));
        writer.write(stringAttr("SEP", months[8]));
        writer.write(stringAttr("OCT", months[9]));
        writer.write(stringAttr("NOV", months[10]));
        writer.write(stringAttr("DEC", months[11]));
        writer.write("/>");
        writer.write(LINE_SEPARATOR);
    }

    /**
     * Schedule host will be set as current host unless the previous config value is "N".
     * @param scheduleHost
     * @param bsetId
     */
    private final String resolveScheduleHost(String scheduleHost, String bsetId) {
        // Without a config the host comes back unchanged. If the per-set value "RUN-SCHEDULE-"
        // plus the id is "N", a host equal to this computer's name is cleared; any other value,
        // missing included, makes this computer the host. Failures are printed and the value so
        // far is returned.
        String retValue = scheduleHost;
        ConfigurationFile appConfig = context.getConfig();

        if (appConfig == null) {
            return retValue;
        }

        try {
            String previousFlag = appConfig.getValue(("RUN-SCHEDULE-" + bsetId));

            if ("N".equals(previousFlag)) {
                if (scheduleHost.equals(Platform.getComputerName())) {
                    retValue = "";
                }
            }
            else {
                retValue = Platform.getComputerName();
            }
        }
        catch (Throwable th) {
            th.printStackTrace();
        }

        return retValue;
    }

    /**
     * A local schedule host is written as this computer's name; otherwise a host equal to this
     * name becomes "", and any other host is written as is, or as "?" in the plain form.
     * getScheduleHost() must be non-null on that path.
     */
    private final String scheduleHostValue(BackupSetInfo bsInfo, boolean plainXml) {
        String scheduleHost = bsInfo.getScheduleHost();

        if (bsInfo.isScheduleHostLocal()) { // check the schedule host attribute
            return Platform.getComputerName();
        }

        if (scheduleHost.equals(Platform.getComputerName())) {
            return "";
        }
        return plainXml ? "?" : scheduleHost;
    }

    /**
     * Same rule as scheduleHostValue, but a local CDP host also switches CDP on in bsInfo;
     * writeCdp calls this before writing ENABLED_CDP, so the written flag includes that change.
     */
    private final String cdpComputerNameValue(BackupSetInfo bsInfo, boolean plainXml) {
        String cdpComputerName = bsInfo.getCdpComputerName();

        if (bsInfo.isCdpHostLocal()) {
            bsInfo.setCdpEnabled(true);
            return Platform.getComputerName();
        }

        if (cdpComputerName.equals(Platform.getComputerName())) {
            return "";
        }

        return plainXml ? "?" : cdpComputerName;
    }

    /**
     * A local host gives this computer's name and a host equal to it gives "". Any other host,
     * plain form or not, gives "?" and disables logout backup on bsInfo itself, so the change
     * remains after the write.
     */
    private final String logoutReminderValue(BackupSetInfo bsInfo) {
        String logoutComputerName = bsInfo.getLogoutComputerName();

        if (bsInfo.isLogoutHostLocal()) {
            return Platform.getComputerName();
        }

        if (logoutComputerName.equals(Platform.getComputerName())) {
            return "";
        }
        bsInfo.setLogoutBackupEnabled(false);

        return "?";
    }

    /**
     * Same rule as logoutReminderValue, applied to the offline backup computer and its enabled
     * flag.
     */
    private final String offlineComputerValue(BackupSetInfo bsInfo) {
        String offlineComputerName = bsInfo.getOfflineComputerName();

        if (bsInfo.isOfflineHostLocal()) {
            return Platform.getComputerName();
        }

        if (offlineComputerName.equals(Platform.getComputerName())) {
            return "";
        }

        bsInfo.setOfflineBackupEnabled(false);

        return "?";
    }

    /**
     * A missing CDP_COMPUTER_NAME becomes this computer's name when CDP is enabled and ""
     * otherwise; the time-mark and minimum-update intervals default to 60 and 10 when missing or
     * empty.
     */
    private final CdpInfo readCdp() throws XmlDataException {
        CdpInfo cdpInfo = new CdpInfo();

        while ("CDP".equals(xmlHelper.getName(currentNode))) {
            String computerName = null;

            computerName = xmlHelper.getAttribute(currentNode, "CDP_COMPUTER_NAME");
            boolean enabledCdp = "Y".equals(xmlHelper.getAttribute(currentNode, "ENABLED_CDP"));
            cdpInfo.setEnabled(enabledCdp);
            
            if (computerName == null) {
                if (enabledCdp) {
                    computerName = Platform.getComputerName();
                }
                else {
                    computerName = "";
                }
            }
            cdpInfo.setComputerName(computerName);

            cdpInfo.setType(xmlHelper.getAttribute(currentNode, "TYPE"));

            String timeMarkIntervalStr = xmlHelper.getAttribute(currentNode, "CDP_TIME_MARK_INTERVAL");

            cdpInfo.setTimeMarkInterval(("".equals(timeMarkIntervalStr) || (timeMarkIntervalStr == null)) ? 60 : Integer.parseInt(timeMarkIntervalStr));

            String minUpdateIntervalStr = xmlHelper.getAttribute(currentNode, "CDP_MIN_UPDATE_INTERVAL");

            cdpInfo.setMinUpdateInterval(("".equals(minUpdateIntervalStr) || (minUpdateIntervalStr == null)) ? 10 : Integer.parseInt(minUpdateIntervalStr));

            String excludeSystemFileStr = xmlHelper.getAttribute(currentNode, "EXCLUDE_SYSTEM_FILES");
            
            cdpInfo.setExcludeSystemFiles("Y".equals(excludeSystemFileStr));
            
            // read source info
            cdpInfo.setSelectedSources(readCdpSelSources());
            // read filter info
            cdpInfo.setFilters(readCdpFilters());

            // The cursor advances only after sources and filters are read, because
            // readCdpSelSources and readCdpFilters both read the children of currentNode.
            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return cdpInfo;
    }

    /**
     * Always writes a CDP element, even for a set with CDP off; the host value is computed first
     * because computing it can switch CDP on.
     */
    private final void writeCdp(Writer writer, BackupSetInfo bsInfo, boolean plainXml) throws IOException {
        writer.write("<");
        writer.write("CDP");
        writer.write(stringAttr("CDP_COMPUTER_NAME", cdpComputerNameValue(bsInfo, plainXml)));
        writer.write(boolAttr("ENABLED_CDP", bsInfo.isCdpEnabled()));
        writer.write(stringAttr("TYPE", bsInfo.getCdpType()));
        writer.write(intAttr("CDP_TIME_MARK_INTERVAL", bsInfo.getCdpTimeMarkInterval()));
        writer.write(intAttr("CDP_MIN_UPDATE_INTERVAL", bsInfo.getCdpMinUpdateInterval()));
        writer.write(boolAttr("EXCLUDE_SYSTEM_FILES", bsInfo.isCdpExcludeSystemFiles()));
        writer.write(">");
        writer.write(LINE_SEPARATOR);
        // writing source info
        writeCdpSelSources(writer, bsInfo);
        // writing filter info
        writeCdpFilters(writer, bsInfo);
        
        writer.write("</CDP>");
        writer.write(LINE_SEPARATOR);
    }

    /**
     * Collects every CDP_FILTER child wherever it appears among the CDP element's children. ONLY
     * is always set to true on reading, whatever the attribute holds, while writeCdpFilters writes
     * the stored isOnly value.
     */
    private final ArrayList readCdpFilters() throws XmlDataException {
        ArrayList fnList = new ArrayList();
        XmlElement ve = currentNode;

        Enumeration childEnum = xmlHelper.getChildren(ve);

        while (childEnum.hasMoreElements()) {
            XmlElement child = (XmlElement)childEnum.nextElement();
            if (!"CDP_FILTER".equals(xmlHelper.getName(child)))
                continue;
            
            // read attributes of FILTER
            String id = xmlHelper.getAttribute(child, "ID");
            String name = xmlHelper.getAttribute(child, "NAME");
            String topDir = xmlHelper.getAttribute(child, "TOP_DIR");
            String type = xmlHelper.getAttribute(child, "TYPE");
            String include = xmlHelper.getAttribute(child, "INCLUDE");
            String applyDir = xmlHelper.getAttribute(child, "APPLY_DIR");
            String applyFile = xmlHelper.getAttribute(child, "APPLY_FILE");

            // loop for Pattern
            ArrayList patterns = new ArrayList();
            Enumeration childOfFilterEnum = xmlHelper.getChildren(child);

            while (childOfFilterEnum.hasMoreElements()) {
                // <PATTERN>
                XmlElement cNode = (XmlElement)childOfFilterEnum.nextElement();

                if (!"PATTERN".equals(xmlHelper.getName(cNode)))
                    continue;
                String pattern = xmlHelper.getText(cNode, "PATTERN");

                patterns.add(pattern);
            }
            FilterConfig fnInfo = new FilterConfig(id, name, topDir, type, "Y".equals(include), true, "Y".equals(applyDir), "Y".equals(applyFile), patterns);

            fnList.add(fnInfo);
        }

        return fnList;
    }

    private final void writeCdpFilters(Writer writer, BackupSetInfo bsint) throws IOException {
        ArrayList fnList = bsint.getCdpFilters();
        FilterConfig fnInfo = null;

        // Same layout as writeFilters but with the CDP_FILTER tag, taking the list from
        // getCdpFilters(); a null list writes nothing.
        for (int i = 0; ((fnList != null) && (i < fnList.size())); i++) {
            fnInfo = (FilterConfig)fnList.get(i);
            writer.write("<");
            writer.write("CDP_FILTER");
            writer.write(stringAttr("ID", fnInfo.getId()));
            writer.write(stringAttr("NAME", fnInfo.getName()));
            writer.write(stringAttr("TYPE", fnInfo.getType()));
            writer.write(stringAttr("TOP_DIR", fnInfo.getTopDir()));
            writer.write(boolAttr("INCLUDE", fnInfo.isInclude()));
            writer.write(boolAttr("ONLY", fnInfo.isOnly()));
            writer.write(boolAttr("APPLY_DIR", fnInfo.isApplyDir()));
            writer.write(boolAttr("APPLY_FILE", fnInfo.isApplyFile()));
            writer.write(">");

            // write PATTERNs
            ArrayList patterns = fnInfo.getPatterns();
            String pattern = null;

            for (int j = 0; ((patterns != null) && (j < patterns.size())); j++) {
                pattern = (String)patterns.get(j);
                writeElement(writer, "PATTERN", pattern);
            }
            writer.write("</CDP_FILTER>");
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * Scans CDP_SEL_SOURCE children and ignores other tags. The first empty value or single
     * character other than "/" ends the scan, so later sources are not read, whereas
     * readSelSources only skips such a value.
     */
    private final ArrayList readCdpSelSources() throws XmlDataException {
        ArrayList sourceList = new ArrayList();
        XmlElement ve = currentNode;

        Enumeration childEnum = xmlHelper.getChildren(ve);
        
        while (childEnum.hasMoreElements()) {
		XmlElement child = (XmlElement) childEnum.nextElement();
		if (!"CDP_SEL_SOURCE".equals(xmlHelper.getName(child)))
		    continue;

            // <CDP_SEL_SOURCE>
            String src = xmlHelper.getText(child, "CDP_SEL_SOURCE");

            if ("".equals(src) || ((src.length() == 1) && !"/".equals(src))) {
                break;
            }

            // As for normal sources, a bare Windows drive gets a trailing separator, and the whole
            // list is case-corrected by canonicalizePaths afterwards.
            if (Platform.IS_WINDOWS && src.endsWith(":")) {
                src = src + File.separator;
            }

            sourceList.add(src);
        }

        canonicalizePaths(sourceList);

        return sourceList;
    }

    /**
     * Each CDP source becomes a CDP_SEL_SOURCE text element on its own line; entries must be
     * non-null Strings.
     */
    private final void writeCdpSelSources(Writer writer, BackupSetInfo bsint) throws IOException {
        ArrayList selSrcList = bsint.getCdpSelectedSources();
        String selSrc = null;

        for (int i = 0; ((selSrcList != null) && (i < selSrcList.size())); i++) {
            selSrc = (String)selSrcList.get(i);
            writeElement(writer, "CDP_SEL_SOURCE", selSrc);
            writer.write(LINE_SEPARATOR);
        }
    }

    /**
     * RUN is true only for "Y"; missing or empty gives false. BACKUP_TYPE is stored raw and may be
     * null.
     */
    private final RunBackupInfo readRunBackup() throws XmlDataException {
        RunBackupInfo rbInfo = new RunBackupInfo();

        while ("RUN_BACKUP".equals(xmlHelper.getName(currentNode))) {
            String run = xmlHelper.getAttribute(currentNode, "RUN");

            rbInfo.setRun((run != null) && !"".equals(run) ? "Y".equals(run) : false);
            rbInfo.setBackupType(xmlHelper.getAttribute(currentNode, "BACKUP_TYPE"));

            if (!nodeEnum.hasMoreElements()) {
                break;
            }

            currentNode = (XmlElement)nodeEnum.nextElement();
        }

        return rbInfo;
    }

    /**
     * Always writes RUN_BACKUP, so getRunBackup() must be non-null for every set.
     */
    private final void writeRunBackup(Writer writer, BackupSetInfo bsint) throws IOException {
        RunBackupInfo rbInfo = bsint.getRunBackup();

        writer.write("<");
        writer.write("RUN_BACKUP");
        writer.write(boolAttr("RUN", rbInfo.isRun()));
        writer.write(stringAttr("BACKUP_TYPE", rbInfo.getBackupType()));
        writer.write("/>");
        writer.write(LINE_SEPARATOR);
    }

    /**
     * Same root checks as parse, but readStatus only refreshes backup-set data; user attributes
     * and contacts are not read.
     */
    public final void loadStatus(InputStream stream) throws XmlParseException, LoginException {
        XmlElement root = xmlHelper.parseDocument(stream);
        Enumeration enum_ = root.elements();
        XmlElement ev = (XmlElement)enum_.nextElement();

        xmlHelper.requireName(ev, "ROOT");
        readStatus(ev);
    }

    /**
     * Uses the first ROOT child only for the ERROR check, with the same code-to-exception mapping
     * as readUser; its other attributes are ignored.
     */
    private final void readStatus(XmlElement root) throws XmlDataException, LoginException {
        Enumeration enum_ = root.elements();

        XmlElement ve = (XmlElement)enum_.nextElement();
        String error = xmlHelper.getAttribute(ve, "ERROR");

        if ("".equals(error) || error == null) {
        } else if ("CLIENT_TYPE_INCORRECT".equals(error)) {
            throw new ClientTypeException();
        } else if ("PASSWORD_INCORRECT".equals(error)) {
            throw new PasswordIncorrectException();
        } else if ("USER_NOT_EXIST".equals(error)) {
            throw new UserNotExistException();
        } else if ("USER_SUSPENDED".equals(error)) {
            throw new UserSuspendedException();
        } else if ("SERVER_STOPPED".equals(error)) {
            throw new ServerStoppedException();
        } else {
            throw new LoginException();
        }

        // Read BackupSets parameter ........................................
        nodeEnum = enum_;

        // Every schedule host goes through resolveScheduleHost here, and the sets go to
        // updateBackupSets instead of replacing the list. Every exception is swallowed,
        // XmlDataException included, so a failure while reading means updateBackupSets is not
        // called.
        try {
            if (enum_.hasMoreElements()) {
                currentNode = (XmlElement)enum_.nextElement();

                updateBackupSets(readBackupSets(false));
            }
        }
        catch (Exception e) {
            // do nothing
        }
    }
}
