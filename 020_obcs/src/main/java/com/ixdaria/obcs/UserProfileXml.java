/*
 * Reads and writes a user profile as XML. load parses a ROOT element whose first child is the USER
 * element (or an error reply), followed by BACKUP_SET siblings and optional SERVER elements, and
 * writeUser emits that same layout. Parsing walks the elements with a cursor held in the fields
 * elements and currentElement; each parseX method consumes a run of same-named elements and leaves
 * the cursor on the first other one, so the parse calls must follow the write order. Host names of
 * backup sets pass through hidden-value and visibility rules on both read and write, using the
 * server's BackupConfig. The copy constructor, clone and equals give the profile value-like
 * copying and comparison over its fields, contacts and backup sets.
 */
package com.ixdaria.obcs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds XML reading and writing to the inherited user record. The public setBackupSets override
 * also runs when parsing and when copying, so its single-set rule applies on every path that fills
 * the backup-set list.
 */
public class UserProfileXml extends UserRecord
    implements UserContract
{
  /**
   * Both comparators are used only by equals, to put the two backup-set lists and the two contact
   * lists into the same order before comparing them element by element.
   */
  private Comparator backupSetComparator = new BackupSetComparator(this);
  private Comparator contactComparator = new ContactComparator(this);
  /**
   * Written after each element, so the line breaks in the output follow the platform running the
   * writer.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");
  /**
   * Shared, not copied, by the copy constructor. parseUser reads its BackupConfig and
   * writeEncryptingKey dereferences it, so it must be non-null before load, and before writeUser
   * when there are backup sets.
   */
  private AppPaths server;
  private XmlHelper xmlHelper;
  /**
   * Parse cursor: the enumeration being walked. It holds ROOT's children while moving between
   * backup sets and a backup set's children while that set's sub-elements are read; it has meaning
   * only during load.
   */
  private Enumeration elements;
  /**
   * The element under the cursor. Each parse method checks its name first; when an enumeration
   * runs out, the cursor stays on the last element read rather than moving past it.
   */
  private XmlElement currentElement;

  /**
   * Copies every scalar field through the setters and gives the copy the same server reference.
   * The source's contact and backup-set lists must be non-null. Because setBackupSets is
   * overridden, a copy made outside server mode keeps only one backup set.
   */
  public UserProfileXml(UserProfileXml u)
  {
    this.server = u.server;
    xmlHelper = new XmlHelper();
    setLoginName(u.getLoginName());
    setPassword(u.getPassword());
    setAlias(u.getAlias());
    setLanguage(u.getLanguage());
    setType(u.getType());
    setTimezone(u.getTimezone());
    setBackupHost(u.getBackupHost());
    setDisabled(u.isDisabled());
    setRegistrationDate(u.getRegistrationDate());
    setLastLogin(u.getLastLogin());
    setLastBackup(u.getLastBackup());
    setDataSize(u.getDataSize());
    setDataFile(u.getDataFile());
    setRetainSize(u.getRetainSize());
    setRetainFile(u.getRetainFile());
    setTotalUploadSize(u.getTotalUploadSize());
    setTotalUploadFile(u.getTotalUploadFile());
    setTotalRestoreSize(u.getTotalRestoreSize());
    setTotalRestoreFile(u.getTotalRestoreFile());
    setLastUploadSize(u.getLastUploadSize());
    setLastUploadFile(u.getLastUploadFile());
    setQuota(u.getQuota());
    setUpgrade(u.getUpgrade());
    setTotalBackupJob(u.getTotalBackupJob());
    setLastInactiveReport(u.getLastInactiveReport());
    setTotalRestoreJob(u.getTotalRestoreJob());
    setLastBackupReminderReport(u.getLastBackupReminderReport());
    setEmailNotify(u.isEmailNotify());

    setMssqlEnabled(u.isMssqlEnabled());
    setMsExchangeEnabled(u.isMsExchangeEnabled());
    setOracleEnabled(u.isOracleEnabled());
    setLotusDominoEnabled(u.isLotusDominoEnabled());
    setLotusNotesEnabled(u.isLotusNotesEnabled());
    setMysqlEnabled(u.isMysqlEnabled());
    setDeltaBlockEnabled(u.isDeltaBlockEnabled());
    setDeltaMergeEnabled(u.isDeltaMergeEnabled());
    setShadowCopyEnabled(u.isShadowCopyEnabled());
    setOfflineBackupEnabled(u.isOfflineBackupEnabled());
    setLogoutBackupEnabled(u.isLogoutBackupEnabled());
    setNasClientEnabled(u.isNasClientEnabled());
    setLicenseType(u.getLicenseType());
    setExchangeMailboxEnabled(u.isExchangeMailboxEnabled());
    setExchangeMailboxQuota(u.getExchangeMailboxQuota());
    setTotalUncompressFileSize(u.getTotalUncompressFileSize());
    setTotalRetainUncompress(u.getTotalRetainUncompress());
    setCdpEnabled(u.isCdpEnabled());

    setWinServer2008BareMetalEnabled(u.isWinServer2008BareMetalEnabled());
    setShadowProtectBareMetalEnabled(u.isShadowProtectBareMetalEnabled());

    setMsVmEnabled(u.isMsVmEnabled());
    setMsVmQuota(u.getMsVmQuota());
    setVmwareEnabled(u.isVmwareEnabled());
    setVmwareQuota(u.getVmwareQuota());
    setUserId(u.getUserId());

    // The hidden credential is copied by key name and value only when the source has one;
    // otherwise none is set here.
    if (u.getHiddenCredential() != null) {
      setHiddenValue(u.getHiddenCredential().getKeyName(), u.getHiddenCredential().getValue());
    }
    // Clones go into new lists, so adding or removing entries in the copy leaves the source's
    // lists as they were.
    ArrayList aList = u.getContacts();
    ArrayList clone = new ArrayList();
    for (int i = 0; i < aList.size(); i++) {
      Contact c = (Contact)aList.get(i);
      clone.add(c.clone());
    }
    setContacts(clone);
    aList = u.getBackupSets();
    clone = new ArrayList();
    for (int i = 0; i < aList.size(); i++) {
      BackupSet b = (BackupSet)aList.get(i);
      clone.add(b.clone());
    }
    setBackupSets(clone);
  }

  /**
   * server is assigned before load because parsing asks it for the backup configuration. Any
   * exception thrown during parsing escapes from the constructor.
   */
  public UserProfileXml(AppPaths server, InputStream in)
    throws LoginException, AddOnQuotaExceededException, ClientTypeIncorrectException, PasswordIncorrectException, ServerStoppedException, UserLockedException, UserNotExistException, UserQuotaExceededException, UserSuspendedException, IOException
  {
    this.server = server;
    xmlHelper = new XmlHelper();
    load(in);
  }

  /**
   * Leaves server null. Both load and writeUser with backup sets dereference server.
   */
  public UserProfileXml() {
    xmlHelper = new XmlHelper();
  }

  /**
   * Only the first child of the parsed document is taken as the root. Its name is checked against
   * ROOT before parseUser reads it. A reply that carries an ERROR attribute surfaces as one of the
   * declared exceptions.
   */
  public void load(InputStream in)
    throws LoginException, AddOnQuotaExceededException, ClientTypeIncorrectException, PasswordIncorrectException, ServerStoppedException, UserLockedException, UserNotExistException, UserQuotaExceededException, UserSuspendedException, IOException
  {
    XmlElement rootElement = (XmlElement)xmlHelper.parse(in).getChildren().nextElement();
    xmlHelper.checkName(rootElement, "ROOT");
    parseUser(rootElement);
  }

  /**
   * Delegates to save(OutputStream). The finally block closes the stream even when writing fails.
   * FileOutputStream truncates an existing file, so the file's old content is replaced.
   */
  public void save(File f) throws IOException {
    OutputStream out = null;
    try {
      out = new FileOutputWrapper(new FileOutputStream(f));
      save(out);
    } finally { if (out != null) out.close(); }
  }

  /**
   * Encodes as UTF-8 and writes the full profile with visibleOnly false, so host names are never
   * replaced by the ? marker. Closing the BufferedWriter flushes it and also closes the given
   * stream, so the caller's stream is closed on return.
   */
  public void save(OutputStream out) throws IOException
  {
    Writer writer = null;
    try {
      writer = new BufferedWriter(new OutputStreamWriter(out, "UTF8"));
      writeUser(writer, false);
    } finally { if (writer != null) writer.close(); }
  }

  /**
   * Builds the document by hand: ROOT, then USER with all scalar attributes and its CONTACT
   * children, then the BACKUP_SET elements as siblings of USER. parseUser expects this nesting: it
   * reads contacts from USER's children and backup sets from ROOT's children after USER.
   * visibleOnly affects only the schedule-host, logout, offline and CDP computer names of sets
   * that are not visible.
   */
  public void writeUser(Writer writer, boolean visibleOnly) throws IOException {
    writer.write("<ROOT>");
    writer.write("<USER");
    writer.write(attr("LOGIN_NAME", getLoginName()));
    writer.write(attr("PASSWORD", getPassword()));
    writer.write(attr("ALIAS", getAlias()));
    writer.write(attr("LANGUAGE", getLanguage()));
    writer.write(attr("TYPE", getType()));
    writer.write(attr("TIMEZONE", getTimezone()));
    writer.write(attr("BACKUP_HOST", getBackupHost()));
    writer.write(attr("DISABLED", isDisabled()));
    // Dates are written as epoch milliseconds through attrDate. parseUser reads them back with
    // Long.parseLong and wraps each one in a new Date.
    writer.write(attrDate("REGISTRATION_DATE", getRegistrationDate()));
    writer.write(attrDate("LAST_LOGIN", getLastLogin()));
    writer.write(attrDate("LAST_BACKUP", getLastBackup()));
    writer.write(attrLong("DATA_SIZE", getDataSize()));
    writer.write(attrLong("RETAIN_SIZE", getRetainSize()));
    writer.write(attrLong("DATA_FILE", getDataFile()));
    writer.write(attrLong("RETAIN_FILE", getRetainFile()));
    writer.write(attrLong("TOTAL_UPLOAD_SIZE", getTotalUploadSize()));
    writer.write(attrLong("TOTAL_UPLOAD_FILE", getTotalUploadFile()));
    writer.write(attrLong("TOTAL_RESTORE_SIZE", getTotalRestoreSize()));
    writer.write(attrLong("TOTAL_RESTORE_FILE", getTotalRestoreFile()));
    writer.write(attrLong("LAST_UPLOAD_SIZE", getLastUploadSize()));
    writer.write(attrLong("LAST_UPLOAD_FILE", getLastUploadFile()));
    writer.write(attrLong("LAST_BACKUP_REMINDER_REPORT", getLastBackupReminderReport()));
    writer.write(attrLong("QUOTA", getQuota()));
    writer.write(attr("UPGRADE", getUpgrade()));
    writer.write(attr("EMAIL_NOTIFY", isEmailNotify()));
    writer.write(attrInt("TOTAL_BACKUP_JOB", getTotalBackupJob()));
    writer.write(attrLong("LAST_INACTIVE_REPORT", getLastInactiveReport()));
    writer.write(attrInt("TOTAL_RESTORE_JOB", getTotalRestoreJob()));
    writer.write(attr("ENABLED_MSSQL", isMssqlEnabled()));
    writer.write(attr("ENABLED_MSEXCHANGE", isMsExchangeEnabled()));
    writer.write(attr("ENABLED_ORACLE", isOracleEnabled()));
    writer.write(attr("ENABLED_LOTUS_DOMINO", isLotusDominoEnabled()));
    writer.write(attr("ENABLED_LOTUS_NOTES", isLotusNotesEnabled()));
    writer.write(attr("ENABLED_MYSQL", isMysqlEnabled()));
    writer.write(attr("ENABLED_DELTA_BLOCK", isDeltaBlockEnabled()));
    writer.write(attr("ENABLED_DELTA_MERGE", isDeltaMergeEnabled()));
    writer.write(attr("ENABLED_SHADOW_COPY", isShadowCopyEnabled()));
    writer.write(attr("ENABLED_OFFLINE_BACKUP", isOfflineBackupEnabled()));
    writer.write(attr("ENABLED_LOGOUT_BACKUP", isLogoutBackupEnabled()));
    // LICENSE_TYPE and the later quota and uncompressed-size attributes are optional on read and
    // get defaults when absent. The earlier numeric attributes are required.
    writer.write(attrInt("LICENSE_TYPE", getLicenseType()));
    writer.write(attr("ENABLED_EXCHANGE_MAILBOX", isExchangeMailboxEnabled()));
    writer.write(attr("ENABLED_NAS_CLIENT", isNasClientEnabled()));
    writer.write(attrInt("EXCHANGE_MAILBOX_QUOTA", getExchangeMailboxQuota()));
    writer.write(attrLong("TOTAL_UNCOMPRESS_FILE_SIZE", getTotalUncompressFileSize()));
    writer.write(attrLong("TOTAL_RETAIN_UNCOMPRESS", getTotalRetainUncompress()));
    writer.write(attr("ENABLED_CDP", isCdpEnabled()));

    writer.write(attr("ENABLED_WIN_SERVER_2008_BARE_METAL", isWinServer2008BareMetalEnabled()));
    writer.write(attr("ENABLED_SHADOWPROTECT_BARE_METAL", isShadowProtectBareMetalEnabled()));

    writer.write(attr("ENABLED_MS_VM", isMsVmEnabled()));
    writer.write(attrInt("MS_VM_QUOTA", getMsVmQuota()));
    writer.write(attr("ENABLED_VMWARE", isVmwareEnabled()));
    writer.write(attrInt("VMWARE_QUOTA", getVmwareQuota()));

    writer.write(attr("USER_ID", getUserId()));
    // Closes the USER start tag. Contacts are nested inside USER, and USER is closed before the
    // backup sets so that the sets become ROOT's children.
    writer.write(">");
    writer.write(LINE_SEPARATOR);
    writeContacts(writer);
    writer.write("</USER>");
    writer.write(LINE_SEPARATOR);
    writeBackupSets(writer, visibleOnly);
    writer.write(LINE_SEPARATOR);
    writer.write("</ROOT>");
  }

  /**
   * Reads the first child of ROOT, which must be USER. A non-empty ERROR attribute marks a failed
   * reply and is turned into the matching exception before any field is set. Otherwise the method
   * sets the scalar fields, reads contacts from USER's children, reads backup sets from the
   * remaining ROOT children, records the schedule tag, and finally reads any SERVER element.
   */
  private void parseUser(XmlElement element) throws XmlParseException, AddOnQuotaExceededException, ClientTypeIncorrectException, PasswordIncorrectException, ServerStoppedException, UserLockedException, UserNotExistException, UserQuotaExceededException, UserSuspendedException, IOException {
    Enumeration children = element.getChildren();
    XmlElement child = (XmlElement)children.nextElement();
    String error = xmlHelper.getValue(child, "ERROR");
    // Null and empty both mean success. Each known code maps to its own exception; for example,
    // USER_LOCKED gives UserLockedException. An unknown code still fails, as a plain IOException,
    // so an error reply never changes any field of this record.
    if ((!"".equals(error)) && (error != null))
    {
      if ("CLIENT_TYPE_INCORRECT".equals(error))
        throw new ClientTypeIncorrectException();
      if ("PASSWORD_INCORRECT".equals(error))
        throw new PasswordIncorrectException();
      // This exception is not in the throws clause, so the language requires it to be unchecked or
      // a subtype of a declared exception type.
      if ("PASSWORD_INCORRECT_LOCK_WARN".equals(error))
        throw new PasswordLockWarningException();
      if ("USER_NOT_EXIST".equals(error))
        throw new UserNotExistException();
      if ("USER_SUSPENDED".equals(error))
        throw new UserSuspendedException();
      if ("USER_LOCKED".equals(error))
        throw new UserLockedException();
      if ("SERVER_STOPPED".equals(error))
        throw new ServerStoppedException();
      if ("USER_QUOTA_EXCEEDED".equals(error))
        throw new UserQuotaExceededException();
      if ("ADD_ON_MODULES_QUOTA_EXCEEDED".equals(error)) {
        throw new AddOnQuotaExceededException();
      }

      throw new IOException();
    }

    setLoginName(xmlHelper.getValue(child, "LOGIN_NAME"));
    setPassword(xmlHelper.getValue(child, "PASSWORD"));
    setAlias(xmlHelper.getValue(child, "ALIAS"));
    setLanguage(xmlHelper.getValue(child, "LANGUAGE"));
    setType(xmlHelper.getValue(child, "TYPE"));
    setTimezone(xmlHelper.getValue(child, "TIMEZONE"));
    setBackupHost(xmlHelper.getValue(child, "BACKUP_HOST"));
    setDisabled(xmlHelper.getValue(child, "DISABLED"));

    // These numeric attributes have no fallback. A missing or empty value makes Long.parseLong or
    // Integer.parseInt throw NumberFormatException, which is not caught here. Dates are epoch
    // milliseconds, as attrDate writes them.
    String str = xmlHelper.getValue(child, "REGISTRATION_DATE");
    setRegistrationDate(new Date(Long.parseLong(str)));
    str = xmlHelper.getValue(child, "LAST_LOGIN");
    setLastLogin(new Date(Long.parseLong(str)));
    str = xmlHelper.getValue(child, "LAST_BACKUP");
    setLastBackup(new Date(Long.parseLong(str)));
    setDataSize(Long.parseLong(xmlHelper.getValue(child, "DATA_SIZE")));
    setDataFile(Long.parseLong(xmlHelper.getValue(child, "DATA_FILE")));
    setRetainSize(Long.parseLong(xmlHelper.getValue(child, "RETAIN_SIZE")));
    setRetainFile(Long.parseLong(xmlHelper.getValue(child, "RETAIN_FILE")));
    setTotalUploadSize(Long.parseLong(xmlHelper.getValue(child, "TOTAL_UPLOAD_SIZE")));
    setTotalUploadFile(Long.parseLong(xmlHelper.getValue(child, "TOTAL_UPLOAD_FILE")));
    setTotalRestoreSize(Long.parseLong(xmlHelper.getValue(child, "TOTAL_RESTORE_SIZE")));
    setTotalRestoreFile(Long.parseLong(xmlHelper.getValue(child, "TOTAL_RESTORE_FILE")));
    setLastUploadSize(Long.parseLong(xmlHelper.getValue(child, "LAST_UPLOAD_SIZE")));
    setLastUploadFile(Long.parseLong(xmlHelper.getValue(child, "LAST_UPLOAD_FILE")));
    setQuota(Long.parseLong(xmlHelper.getValue(child, "QUOTA")));
    setUpgrade(xmlHelper.getValue(child, "UPGRADE"));
    setTotalBackupJob(Integer.parseInt(xmlHelper.getValue(child, "TOTAL_BACKUP_JOB")));
    setLastInactiveReport(Long.parseLong(xmlHelper.getValue(child, "LAST_INACTIVE_REPORT")));
    setTotalRestoreJob(Integer.parseInt(xmlHelper.getValue(child, "TOTAL_RESTORE_JOB")));
    setLastBackupReminderReport(Long.parseLong(xmlHelper.getValue(child, "LAST_BACKUP_REMINDER_REPORT")));
    setEmailNotify(xmlHelper.getValue(child, "EMAIL_NOTIFY"));
    setMssqlEnabled(xmlHelper.getValue(child, "ENABLED_MSSQL"));
    setMsExchangeEnabled(xmlHelper.getValue(child, "ENABLED_MSEXCHANGE"));
    setOracleEnabled(xmlHelper.getValue(child, "ENABLED_ORACLE"));
    setLotusDominoEnabled(xmlHelper.getValue(child, "ENABLED_LOTUS_DOMINO"));
    setLotusNotesEnabled(xmlHelper.getValue(child, "ENABLED_LOTUS_NOTES"));
    setMysqlEnabled(xmlHelper.getValue(child, "ENABLED_MYSQL"));
    setDeltaBlockEnabled(xmlHelper.getValue(child, "ENABLED_DELTA_BLOCK"));
    setDeltaMergeEnabled(xmlHelper.getValue(child, "ENABLED_DELTA_MERGE"));
    setNasClientEnabled(xmlHelper.getValue(child, "ENABLED_NAS_CLIENT"));
    setShadowCopyEnabled(xmlHelper.getValue(child, "ENABLED_SHADOW_COPY"));
    setOfflineBackupEnabled(xmlHelper.getValue(child, "ENABLED_OFFLINE_BACKUP"));
    setLogoutBackupEnabled(xmlHelper.getValue(child, "ENABLED_LOGOUT_BACKUP"));

    str = xmlHelper.getValue(child, "LICENSE_TYPE");
    // From here on, attributes are optional. An absent or empty LICENSE_TYPE becomes -1, and the
    // quota and uncompressed-size attributes become 0.
    setLicenseType((str == null) || ("".equals(str)) ? -1 : Integer.parseInt(str));

    setExchangeMailboxEnabled(xmlHelper.getValue(child, "ENABLED_EXCHANGE_MAILBOX"));

    str = xmlHelper.getValue(child, "EXCHANGE_MAILBOX_QUOTA");
    setExchangeMailboxQuota((str == null) || ("".equals(str)) ? 0 : Integer.parseInt(str));

    str = xmlHelper.getValue(child, "TOTAL_UNCOMPRESS_FILE_SIZE");
    setTotalUncompressFileSize((str == null) || ("".equals(str)) ? 0L : Long.parseLong(str));

    str = xmlHelper.getValue(child, "TOTAL_RETAIN_UNCOMPRESS");
    setTotalRetainUncompress((str == null) || ("".equals(str)) ? 0L : Long.parseLong(str));

    setCdpEnabled(xmlHelper.getValue(child, "ENABLED_CDP"));

    setWinServer2008BareMetalEnabled(xmlHelper.getValue(child, "ENABLED_WIN_SERVER_2008_BARE_METAL"));
    setShadowProtectBareMetalEnabled(xmlHelper.getValue(child, "ENABLED_SHADOWPROTECT_BARE_METAL"));

    // The group quota is applied only when USED_GROUP_QUOTA is present; GROUP_QUOTA then defaults
    // to 0. For example, USED_GROUP_QUOTA=500 with no GROUP_QUOTA calls setGroupQuota(500, 0).
    // Without USED_GROUP_QUOTA neither value is touched. writeUser emits neither attribute.
    str = xmlHelper.getValue(child, "USED_GROUP_QUOTA");
    if ((str != null) && (!"".equals(str))) {
      long used = Long.parseLong(str);
      str = xmlHelper.getValue(child, "GROUP_QUOTA");
      long total = (str == null) || ("".equals(str)) ? 0L : Long.parseLong(str);
      setGroupQuota(used, total);
    }

    setMsVmEnabled(xmlHelper.getValue(child, "ENABLED_MS_VM"));
    str = xmlHelper.getValue(child, "MS_VM_QUOTA");
    setMsVmQuota((str == null) || ("".equals(str)) ? 0 : Integer.parseInt(str));
    setVmwareEnabled(xmlHelper.getValue(child, "ENABLED_VMWARE"));
    str = xmlHelper.getValue(child, "VMWARE_QUOTA");
    // Only the exact value Y turns the compressed index on. writeUser does not emit this
    // attribute.
    compressedIndex = "Y".equals(xmlHelper.getValue(child, "COMPRESSED_INDEX"));
    setVmwareQuota((str == null) || ("".equals(str)) ? 0 : Integer.parseInt(str));

    // Contacts come from the USER element's own children. Backup sets are then read from the
    // enumeration of ROOT's children, which now sits just after USER.
    parseContacts(child);
    // Hands ROOT's child enumeration to the shared cursor so parseBackupSets can step from one
    // backup set to the next.
    elements = children;
    BackupConfig config = this.server.getBackupConfig();
    // The tag reads Y once markScheduleVersion has run for this configuration; until then,
    // schedule hosts read from the XML pass through resolveHiddenValue. With no configuration the
    // tag counts as absent, and nothing is recorded.
    boolean taggedVersion52 = (config != null) && ("Y".equals(config.get("SET_VERSION_52_SCHEDULE_TAG")));
    // When USER is ROOT's only child there are no backup sets to read, and the inherited list is
    // left as it was.
    if (children.hasMoreElements()) {
      currentElement = ((XmlElement)children.nextElement());
      ArrayList backupSets = parseBackupSets(taggedVersion52);
      setBackupSets(backupSets);
    }
    // The tag is recorded after the sets are parsed, so the conversion runs on this load and is
    // skipped on later ones. Example: a first load with no tag resolves each SCHEDULE_HOST, stores
    // Y and saves the configuration; the next load keeps each SCHEDULE_HOST as read. config.save
    // may throw IOException out of load.
    if ((!taggedVersion52) && (config != null)) {
      markScheduleVersion(config);
    }
    // Reads trailing SERVER elements from wherever parseBackupSets left the cursor.
    parseServerVersion();

    setUserId(xmlHelper.getValue(child, "USER_ID"));
  }

  /**
   * Scans every child of USER and skips anything that is not a CONTACT, so contacts may be mixed
   * with other child elements. The result replaces the contact list even when it is empty.
   */
  private void parseContacts(XmlElement element)
    throws XmlParseException
  {
    ArrayList contacts = new ArrayList();
    Enumeration children = xmlHelper.getChildren(element);
    while (children.hasMoreElements()) {
      XmlElement child = (XmlElement)children.nextElement();
      if (!"CONTACT".equals(xmlHelper.getName(child)))
        continue;
      String id = xmlHelper.getValue(child, "ID");
      String n = xmlHelper.getValue(child, "NAME");
      String email = xmlHelper.getValue(child, "EMAIL");
      Contact contact = new Contact(id, n, email);
      contacts.add(contact);
    }
    setContacts(contacts);
  }

  /**
   * A null contact list writes nothing. Each contact becomes a self-closing CONTACT element with
   * ID, NAME and EMAIL, the three attributes parseContacts reads.
   */
  private void writeContacts(Writer writer) throws IOException {
    ArrayList al = getContacts();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      Contact contact = (Contact)al.get(i);
      writer.write("<");
      writer.write("CONTACT");
      writer.write(attr("ID", contact.getId()));
      writer.write(attr("NAME", contact.getName()));
      writer.write(attr("EMAIL", contact.getEmail()));
      writer.write("/>");
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * Reads consecutive BACKUP_SET elements from ROOT's children, starting at currentElement. For
   * each set, the cursor switches to the set's own children, the sub-parsers consume them in write
   * order, and the set is built, adjusted by type, registered and added. The loop ends at the
   * first sibling that is not a BACKUP_SET, or when ROOT has no more children. If the first
   * element is not a BACKUP_SET, the result is an empty list.
   */
  private ArrayList parseBackupSets(boolean taggedVersion52)
    throws XmlParseException
  {
    ArrayList backupSets = new ArrayList();
    // ROOT's enumeration is kept in a local variable because the shared cursor is reassigned to
    // each set's children below.
    Enumeration children = elements;
    XmlElement child = currentElement;

    while (xmlHelper.getName(child).equals("BACKUP_SET")) {
      String id = xmlHelper.getValue(child, "ID");
      String name = xmlHelper.getValue(child, "NAME");
      String type = xmlHelper.getValue(child, "TYPE");
      String str = xmlHelper.getValue(child, "TRANSFER_BLOCK_SIZE");
      // Missing or empty attributes fall back to defaults throughout this loop; here the transfer
      // block size defaults to 262144.
      long transferBlockSize = (str == null) || ("".equals(str)) ? 262144L : Long.parseLong(str);
      // The attribute name depends on the running platform, as in writeBackupSets. On Windows an
      // absent attribute means Y; on other platforms it stays null. An attribute that is present
      // but empty is kept as empty on every platform.
      String followLink = xmlHelper.getValue(child, AppConfig.IS_WINDOWS ? "WIN_FOLLOW_LINK" : "FOLLOW_LINK");
      if ((followLink == null) && (AppConfig.IS_WINDOWS))
        followLink = "Y";
      String adminUsername = xmlHelper.getValue(child, "ADMIN_USERNAME");
      String adminPassword = xmlHelper.getValue(child, "ADMIN_PASSWORD");
      String workingDir = xmlHelper.getValue(child, "WORKING_DIR");
      String oracleSid = xmlHelper.getValue(child, "ORACLE_SID");
      String tnsPort = xmlHelper.getValue(child, "TNS_PORT");
      String oracleHost = xmlHelper.getValue(child, "ORACLE_HOST");

      str = xmlHelper.getValue(child, "LOG_RETENTION_DAYS");
      int logRetentionDays = (str == null) || ("".equals(str)) ? 60 : Integer.parseInt(str);

      String notesIni = xmlHelper.getValue(child, "NOTES_INI");

      String logOutType = xmlHelper.getValue(child, "LOG_OUT_TYPE");

      boolean backupSystemState = "Y".equals(xmlHelper.getValue(child, "BACKUP_SYSTEM_STATE"));
      String lanDomain = xmlHelper.getValue(child, "LAN_DOMAIN");
      String lanUsername = xmlHelper.getValue(child, "LAN_USERNAME");
      String lanPassword = xmlHelper.getValue(child, "LAN_PASSWORD");

      boolean deltaBlockEnabled = "Y".equals(xmlHelper.getValue(child, "ENABLE_DELTA_BLOCK"));
      str = xmlHelper.getValue(child, "MIN_DELTA_FILE_SIZE");
      // Defaults when absent or empty: minimum delta file size 26214400, delta block size -1, at
      // most 100 deltas, and a maximum ratio of 50.
      long minDeltaFileSize = (str == null) || ("".equals(str)) ? 26214400L : Long.parseLong(str);

      str = xmlHelper.getValue(child, "DELTA_BLOCK_SIZE");
      int deltaBlockSize = (str == null) || ("".equals(str)) ? -1 : Integer.parseInt(str);

      boolean deltaMergeEnabled = "Y".equals(xmlHelper.getValue(child, "ENABLED_DELTA_MERGE"));

      str = xmlHelper.getValue(child, "MAX_DELTA_NO");
      int maxDeltaNo = (str == null) || ("".equals(str)) ? 100 : Integer.parseInt(str);

      str = xmlHelper.getValue(child, "MAX_DELTA_RATIO");
      int maxDeltaRatio = (str == null) || ("".equals(str)) ? 50 : Integer.parseInt(str);

      boolean shadowCopyEnabled = "Y".equals(xmlHelper.getValue(child, "ENABLED_SHADOW_COPY"));
      String logoutInterface = null;
      logoutInterface = xmlHelper.getValue(child, "LOGOUT_BACKUP_REMINDER_COMPUTER_NAME");
      boolean logoutBackupEnabled = "Y".equals(xmlHelper.getValue(child, "ENABLED_LOGOUT_BACKUP"));
      // An absent computer name is derived from the enable flag: enabled gives the hidden value,
      // disabled gives the empty string. A name that is present, even an empty one, is kept as
      // read.
      if (logoutInterface == null) {
        logoutInterface = logoutBackupEnabled ? AppConfig.hiddenValue() : "";
      }
      String offlineBackupInterface = null;
      offlineBackupInterface = xmlHelper.getValue(child, "OFFLINE_BACKUP_COMPUTER_NAME");
      boolean offlineBackupEnabled = "Y".equals(xmlHelper.getValue(child, "ENABLED_OFFLINE_BACKUP"));
      // Same rule as for the logout reminder name: the name is derived from the enable flag only
      // when the attribute is absent.
      if (offlineBackupInterface == null) {
        offlineBackupInterface = offlineBackupEnabled ? AppConfig.hiddenValue() : "";
      }
      boolean deleteTempFile = "Y".equals(xmlHelper.getValue(child, "DELETE_TEMP_FILE"));

      str = xmlHelper.getValue(child, "BACKUP_INTERVAL_DAY");
      int backupIntervalDay = (str == null) || ("".equals(str)) ? 1 : Integer.parseInt(str);

      str = xmlHelper.getValue(child, "BACKUP_INTERVAL_HOUR");
      int backupIntervalHour = (str == null) || ("".equals(str)) ? 0 : Integer.parseInt(str);

      str = xmlHelper.getValue(child, "LAST_BACKUP_COMPLETE");
      long lastBackupComplete = (str == null) || ("".equals(str)) ? 0L : Long.parseLong(str);

      str = xmlHelper.getValue(child, "LAST_BACKUP_RUN");
      long lastBackupRun = (str == null) || ("".equals(str)) ? 0L : Long.parseLong(str);

      str = xmlHelper.getValue(child, "OFFLINE_NOTIFICATION_DAY");
      // Zero counts as absence here. An OFFLINE_NOTIFICATION_DAY of 0, empty or missing gives 7,
      // while 3 stays 3.
      int offlineNotificationDay = (str == null) || ("".equals(str)) || (str.equals("0")) ? 7 : Integer.parseInt(str);

      String defaultDeltaType = xmlHelper.getValue(child, "DEFAULT_DELTA_TYPE");
      String scheduleHost = null;
      // An absent schedule host becomes the empty string, so resolveHiddenValue, which calls
      // equals on it, never receives null.
      if (xmlHelper.getValue(child, "SCHEDULE_HOST") == null)
        scheduleHost = "";
      else
        scheduleHost = xmlHelper.getValue(child, "SCHEDULE_HOST");
      // Until the schedule tag has been recorded, the host is mapped through resolveHiddenValue
      // using this set's id.
      if (!taggedVersion52) {
        scheduleHost = resolveHiddenValue(scheduleHost, id);
      }
      str = xmlHelper.getValue(child, "BSET_UPLOAD_PERMISSION");
      // Absent or empty means upload is permitted; otherwise only Y permits it. For example, N
      // gives false and a missing attribute gives true.
      boolean uploadPermission =
        (str == null) || ("".equals(str)) ? true : "Y".equals(str);

      // Switches the shared cursor to this set's children. From here, each sub-parser reads from
      // elements and leaves currentElement on the first element it does not own. The set must have
      // at least one child element.
      elements = xmlHelper.getChildren(child);
      currentElement = ((XmlElement)elements.nextElement());

      // the child elements are read in the order in which they are written
      ArrayList selSources = parseSelSources();
      ArrayList deSources = parseDeSources();
      RunBackup runBackup = parseRunBackup();
      ArrayList dailySchedules = parseDailySchedules();
      ArrayList weeklySchedules = parseWeeklySchedules();
      ArrayList monthlySchedules = parseMonthlySchedules();
      ArrayList customSchedules = parseCustomSchedules();
      ArrayList filters = parseFilters();
      RetentionPolicy retentionPolicy = parseRetentionPolicy();
      FastBackup fastBackup = parseFastBackup();
      ArrayList sharings = parseSharings();
      ArrayList preCmds = parsePreCmds();
      ArrayList postCmds = parsePostCmds();
      ArchiveSchedule archive = parseArchive();
      IntegrityCheck integrityCheck = parseIntegrityCheck();
      ArrayList allowedIps = parseAllowedIps();
      ExtraLocalBackup extraLocalBackup = parseExtraLocalBackup();
      DeltaWeeklySchedule deltaWeekly = parseDeltaWeekly();
      DeltaMonthlySchedule deltaMonthly = parseDeltaMonthly();
      CdpSettings cdpSettings = parseCdp();
      EncryptingKey encryptingKey = parseEncryptingKey();

      // Filtering by type runs after all sub-elements are read. For the two types that
      // filterDominoPaths handles, only paths under their Data folders are kept.
      selSources = filterDominoPaths(selSources, type);
      // The VERSION attribute, with null mapped to empty, is what the set stores through
      // setVersion and what writeBackupSets writes back.
      String dataParentDir = xmlHelper.getValue(child, "VERSION");
      dataParentDir = dataParentDir == null ? "" : dataParentDir;
      // For this type, the version string goes through VersionParser and the selected sources lose
      // a leading segment that contains @. If the version cannot be parsed, the sources are left
      // as they are.
      if ("VMware Virtualization".equals(type)) {
        try {
          VersionParser vp = VersionParser.parse(dataParentDir);
          String v52GA = vp.toString();
          stripDomainPrefix(selSources, v52GA, oracleHost);
        }
        catch (VersionParseException ignored)
        {
        }
      }
      // For this type, any GUID-shaped path segment in the selected sources is turned to upper
      // case.
      if ("Microsoft Windows Virtualization".equals(type)) {
        uppercaseGuids(selSources);
      }
      String compressionType = xmlHelper.getValue(child, "COMPRESS_TYPE");

      BackupSet backupSet = new BackupSet(this.server, id, name, transferBlockSize, followLink, selSources, deSources, dailySchedules, weeklySchedules, monthlySchedules, customSchedules, filters, retentionPolicy, fastBackup, sharings, preCmds, postCmds, archive, integrityCheck, allowedIps, type, adminUsername, adminPassword, workingDir, oracleSid, tnsPort, oracleHost, logRetentionDays, extraLocalBackup, notesIni, backupSystemState, lanDomain, lanUsername, lanPassword, deltaBlockEnabled, minDeltaFileSize, deltaBlockSize, maxDeltaNo, maxDeltaRatio, shadowCopyEnabled, logoutInterface, offlineBackupInterface, backupIntervalDay, backupIntervalHour, lastBackupComplete, lastBackupRun, logOutType, offlineNotificationDay, deleteTempFile, deltaWeekly, deltaMonthly, defaultDeltaType, scheduleHost, uploadPermission, runBackup, cdpSettings, deltaMergeEnabled, encryptingKey, compressionType);
      // For this type, the sources are qualified with the local host name after the set exists,
      // because qualifySqlServerSources updates the set's own source list and host.
      if (backupSet.getType().equals("Microsoft SQL Server")) {
        qualifySqlServerSources(backupSet);
      }
      // The statistics attributes are set after construction, and each defaults to 0 when absent
      // or empty.
      str = xmlHelper.getValue(child, "NO_BSET_OF_FILES");
      backupSet.setNoBsetOfFiles((str == null) || ("".equals(str)) ? 0 : Integer.parseInt(str));

      str = xmlHelper.getValue(child, "TOTAL_BSET_SIZE");
      backupSet.setTotalBsetSize((str == null) || ("".equals(str)) ? 0L : Long.parseLong(str));

      str = xmlHelper.getValue(child, "TOTAL_BEST_UNCOMPRESS_FILE_SIZE");
      backupSet.setTotalBestUncompressFileSize((str == null) || ("".equals(str)) ? 0L : Long.parseLong(str));

      str = xmlHelper.getValue(child, "TOTAL_BSET_RETAIN_UNCOMPRESS");
      backupSet.setTotalBsetRetainUncompress((str == null) || ("".equals(str)) ? 0L : Long.parseLong(str));

      str = xmlHelper.getValue(child, "TOTAL_BSET_RETAIN_FILE_SIZE");
      backupSet.setTotalBsetRetainFileSize((str == null) || ("".equals(str)) ? 0L : Long.parseLong(str));

      str = xmlHelper.getValue(child, "TOTAL_BSET_RETAIN_FILE_NO");
      backupSet.setTotalBsetRetainFileNo((str == null) || ("".equals(str)) ? 0 : Integer.parseInt(str));

      // The logout and offline enable flags are applied after construction; the constructor
      // receives only their computer names.
      backupSet.setLogoutBackupEnabled(logoutBackupEnabled);
      backupSet.setOfflineBackupEnabled(offlineBackupEnabled);
      backupSet.setVersion(dataParentDir);

      // Each parsed set is registered with BackupSetRegistry before it joins the list, including
      // sets that setBackupSets later drops outside server mode.
      BackupSetRegistry.register(backupSet);

      backupSets.add(backupSet);

      // When ROOT has no more children, the loop stops with the cursor on the last element read.
      // Otherwise it moves to the next sibling, and the while test ends the loop if that sibling
      // is not another BACKUP_SET, leaving it for parseServerVersion.
      if (!children.hasMoreElements()) {
        break;
      }
      currentElement = (child = (XmlElement)children.nextElement());
    }

    return backupSets;
  }

  /**
   * Writes each set as a BACKUP_SET element whose attributes mirror those parseBackupSets reads,
   * followed by its child elements in the fixed order the parser consumes them. A null list writes
   * nothing.
   */
  private void writeBackupSets(Writer writer, boolean visibleOnly) throws IOException {
    ArrayList al = getBackupSets();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      BackupSet backupSet = (BackupSet)al.get(i);
      writer.write("<BACKUP_SET");
      writer.write(attr("ID", backupSet.getId()));
      writer.write(attr("NAME", backupSet.getName()));
      writer.write(attrLong("TRANSFER_BLOCK_SIZE", backupSet.getTransferBlockSize()));
      // Uses the same platform-dependent attribute name as the parser, so a file written on one
      // platform is read back on that platform with its own follow-link value.
      writer.write(attr(AppConfig.IS_WINDOWS ? "WIN_FOLLOW_LINK" : "FOLLOW_LINK", backupSet.getFollowLink()));
      writer.write(attr("TYPE", backupSet.getType()));
      writer.write(attr("ADMIN_USERNAME", backupSet.getAdminUsername()));
      writer.write(attr("ADMIN_PASSWORD", backupSet.getAdminPassword()));
      writer.write(attr("WORKING_DIR", backupSet.getWorkingDir()));
      writer.write(attr("ORACLE_SID", backupSet.getOracleSid()));
      writer.write(attr("TNS_PORT", backupSet.getTnsPort()));
      writer.write(attr("ORACLE_HOST", backupSet.getOracleHost()));
      writer.write(attrInt("LOG_RETENTION_DAYS", backupSet.getLogRetentionDays()));
      writer.write(attr("NOTES_INI", backupSet.getNotesIni()));
      writer.write(attrBool("BACKUP_SYSTEM_STATE", backupSet.isBackupSystemState()));
      writer.write(attr("LAN_DOMAIN", backupSet.getLanDomain()));
      writer.write(attr("LAN_USERNAME", backupSet.getLanUsername()));
      writer.write(attr("LAN_PASSWORD", backupSet.getLanPassword()));
      writer.write(attrBool("ENABLE_DELTA_BLOCK", backupSet.isDeltaBlockEnabled()));
      writer.write(attrLong("MIN_DELTA_FILE_SIZE", backupSet.getMinDeltaFileSize()));
      writer.write(attrInt("DELTA_BLOCK_SIZE", backupSet.getDeltaBlockSize()));
      writer.write(attrBool("ENABLED_DELTA_MERGE", backupSet.isDeltaMergeEnabled()));
      writer.write(attrInt("MAX_DELTA_NO", backupSet.getMaxDeltaNo()));
      writer.write(attrInt("MAX_DELTA_RATIO", backupSet.getMaxDeltaRatio()));
      writer.write(attrBool("ENABLED_SHADOW_COPY", backupSet.isShadowCopyEnabled()));
      writer.write(attrInt("BACKUP_INTERVAL_DAY", backupSet.getBackupIntervalDay()));
      writer.write(attrInt("BACKUP_INTERVAL_HOUR", backupSet.getBackupIntervalHour()));
      writer.write(attrLong("LAST_BACKUP_COMPLETE", backupSet.getLastBackupComplete()));
      writer.write(attrLong("LAST_BACKUP_RUN", backupSet.getLastBackupRun()));
      writer.write(attr("LOG_OUT_TYPE", backupSet.getLogOutType()));
      writer.write(attrInt("OFFLINE_NOTIFICATION_DAY", backupSet.getOfflineNotificationDay()));
      writer.write(attrBool("DELETE_TEMP_FILE", backupSet.isDeleteTempFile()));
      writer.write(attr("DEFAULT_DELTA_TYPE", backupSet.getDefaultDeltaType()));
      writer.write(attrInt("NO_BSET_OF_FILES", backupSet.getNoBsetOfFiles()));
      writer.write(attrLong("TOTAL_BSET_SIZE", backupSet.getTotalBsetSize()));
      writer.write(attrLong("TOTAL_BEST_UNCOMPRESS_FILE_SIZE", backupSet.getTotalBestUncompressFileSize()));
      writer.write(attrLong("TOTAL_BSET_RETAIN_UNCOMPRESS", backupSet.getTotalBsetRetainUncompress()));
      writer.write(attrLong("TOTAL_BSET_RETAIN_FILE_SIZE", backupSet.getTotalBsetRetainFileSize()));
      writer.write(attrInt("TOTAL_BSET_RETAIN_FILE_NO", backupSet.getTotalBsetRetainFileNo()));
      // The host attributes go through helper methods that apply the hidden-value and visibility
      // rules, instead of writing the stored value directly.
      writer.write(attr("SCHEDULE_HOST", scheduleHost(backupSet, visibleOnly)));
      writer.write(attrBool("BSET_UPLOAD_PERMISSION", backupSet.isUploadPermission()));
      // This call must stay before ENABLED_LOGOUT_BACKUP. logoutReminderComputer may switch the
      // set's logout backup off, and the flag written next then reflects that change.
      writer.write(attr("LOGOUT_BACKUP_REMINDER_COMPUTER_NAME", logoutReminderComputer(backupSet, visibleOnly)));

      writer.write(attrBool("ENABLED_LOGOUT_BACKUP", backupSet.isLogoutBackupEnabled()));

      // This call must stay before ENABLED_OFFLINE_BACKUP, for the same reason:
      // offlineBackupComputer may switch offline backup off on the set.
      writer.write(attr("OFFLINE_BACKUP_COMPUTER_NAME", offlineBackupComputer(backupSet, visibleOnly)));

      writer.write(attrBool("ENABLED_OFFLINE_BACKUP", backupSet.isOfflineBackupEnabled()));

      writer.write(attr("VERSION", backupSet.getVersion()));

      writer.write(attr("COMPRESS_TYPE", backupSet.getCompressType()));
      writer.write(">");
      writer.write(LINE_SEPARATOR);
      // Child elements follow exactly the order of the sub-parser calls in parseBackupSets.
      // Reordering either side would make the parser miss elements, because each parser looks only
      // at the element under the cursor.
      writeSelSources(writer, backupSet);
      writeDeSources(writer, backupSet);
      writeRunBackup(writer, backupSet);
      writeDailySchedules(writer, backupSet);
      writeWeeklySchedules(writer, backupSet);
      writeMonthlySchedules(writer, backupSet);
      writeCustomSchedules(writer, backupSet);
      writeFilters(writer, backupSet);
      writeRetentionPolicy(writer, backupSet);
      writeFastBackup(writer, backupSet);
      writeSharings(writer, backupSet);
      writePreCmds(writer, backupSet);
      writePostCmds(writer, backupSet);
      writeArchive(writer, backupSet);
      writeIntegrityCheck(writer, backupSet);
      writeAllowedIps(writer, backupSet);
      writeExtraLocalBackup(writer, backupSet);
      writeDeltaWeekly(writer, backupSet);
      writeDeltaMonthly(writer, backupSet);
      // writeCdp is the only child writer that receives visibleOnly.
      writeCdp(writer, backupSet, visibleOnly);
      // The key comes from the server's configuration, not from the set, and the element is
      // omitted when no key is configured.
      writeEncryptingKey(writer, backupSet);
      writer.write("</BACKUP_SET>");
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * Consumes consecutive SEL-SOURCE elements. Empty entries and single-character entries other
   * than / are skipped. Roots keep their trailing separator, other paths lose one trailing
   * separator, and canonicalizePaths then resolves case-only differences.
   */
  private ArrayList parseSelSources()
    throws XmlParseException
  {
    ArrayList selSources = new ArrayList();
    while ("SEL-SOURCE".equals(xmlHelper.getName(currentElement))) {
      String text = xmlHelper.getText(currentElement, "SEL-SOURCE");
      // Example: C is skipped and / is kept. Skipping still advances the cursor, and at the end of
      // the enumeration the loop stops on the skipped element.
      if (("".equals(text)) || ((text.length() == 1) && (!"/".equals(text)))) {
        if (!elements.hasMoreElements()) {
          break;
        }
        currentElement = ((XmlElement)elements.nextElement());
        continue;
      }
      // On Windows a bare drive such as D: becomes D:\ so that the root check below keeps its
      // separator.
      if ((AppConfig.IS_WINDOWS) && (text.endsWith(":"))) {
        text = text + File.separator;
      }
      boolean windowsRoot = (AppConfig.IS_WINDOWS) && (text.endsWith(":\\"));
      boolean windowsServerRoot = (AppConfig.IS_WINDOWS_SERVER) && (text.endsWith(":\\"));
      // Roots are left whole: a Windows drive root such as C:\, the double backslash, and /. Any
      // other path loses one trailing separator, so D:\data\ becomes D:\data and /home/u/ becomes
      // /home/u.
      if ((!windowsRoot) && (!windowsServerRoot) && (!text.equals("\\\\")) && (!text.equals("/")))
      {
        if (text.endsWith("\\"))
          text = text.substring(0, text.lastIndexOf("\\"));
        else if (text.endsWith("/")) {
          text = text.substring(0, text.lastIndexOf("/"));
        }
      }
      selSources.add(text);
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }

    canonicalizePaths(selSources);
    return selSources;
  }

  /**
   * Each source becomes a SEL-SOURCE text element, escaped by writeElement, on its own line.
   */
  private void writeSelSources(Writer writer, BackupSet backupSet) throws IOException {
    ArrayList al = backupSet.getSelSources();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      writeElement(writer, "SEL-SOURCE", (String)al.get(i));
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * Uses the same cursor walk and trailing-separator rule as parseSelSources, with three
   * differences: only empty entries are skipped, single-character entries are kept, and a bare
   * drive gets no separator added.
   */
  private ArrayList parseDeSources()
    throws XmlParseException
  {
    ArrayList deSources = new ArrayList();
    while ("DE-SOURCE".equals(xmlHelper.getName(currentElement))) {
      String text = xmlHelper.getText(currentElement, "DE-SOURCE");
      if ("".equals(text)) {
        if (!elements.hasMoreElements()) {
          break;
        }
        currentElement = ((XmlElement)elements.nextElement());
        continue;
      }
      boolean windowsRoot = (AppConfig.IS_WINDOWS) && (text.endsWith(":\\"));
      boolean windowsServerRoot = (AppConfig.IS_WINDOWS_SERVER) && (text.endsWith(":\\"));
      if ((!windowsRoot) && (!windowsServerRoot) && (!text.equals("\\\\")) && (!text.equals("/")))
      {
        if (text.endsWith("\\"))
          text = text.substring(0, text.lastIndexOf("\\"));
        else if (text.endsWith("/")) {
          text = text.substring(0, text.lastIndexOf("/"));
        }
      }
      deSources.add(text);
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }

    canonicalizePaths(deSources);
    return deSources;
  }

  /**
   * Each exclusion becomes a DE-SOURCE text element on its own line, in list order.
   */
  private void writeDeSources(Writer writer, BackupSet backupSet) throws IOException {
    ArrayList al = backupSet.getDeSources();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      writeElement(writer, "DE-SOURCE", (String)al.get(i));
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * Consumes consecutive DAILY_SCHEDULE elements, passing hour, minute and duration on as strings.
   * An absent or empty BACKUP_INTERVAL becomes -1, and each of the two flags is true only for Y.
   */
  private ArrayList parseDailySchedules() throws XmlParseException {
    ArrayList dailySchedules = new ArrayList();
    while ("DAILY_SCHEDULE".equals(xmlHelper.getName(currentElement))) {
      String id = xmlHelper.getValue(currentElement, "ID");
      String name = xmlHelper.getValue(currentElement, "NAME");
      String hour = xmlHelper.getValue(currentElement, "HOUR");
      String minute = xmlHelper.getValue(currentElement, "MINUTE");
      String duration = xmlHelper.getValue(currentElement, "DURATION");
      String backupType = xmlHelper.getValue(currentElement, "BACKUP_TYPE");
      String str = xmlHelper.getValue(currentElement, "BACKUP_INTERVAL");

      int backupInterval = (str != null) && (!"".equals(str)) ? Integer.parseInt(str) : -1;
      boolean scheduleShutdown = "Y".equals(xmlHelper.getValue(currentElement, "SCHEDULE_SHUTDOWN"));
      boolean enabledSkipBackup = "Y".equals(xmlHelper.getValue(currentElement, "ENABLED_SKIP_BACKUP"));
      DailySchedule dailySchedule = new DailySchedule(id, name, hour, minute, duration, backupType, backupInterval, scheduleShutdown, enabledSkipBackup);
      dailySchedules.add(dailySchedule);
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }
    return dailySchedules;
  }

  /**
   * The time fields come from the schedule's time object and are written as integers, which the
   * parser reads back as strings.
   */
  private void writeDailySchedules(Writer writer, BackupSet backupSet) throws IOException {
    ArrayList al = backupSet.getDailySchedules();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      DailySchedule dailySchedule = (DailySchedule)al.get(i);
      writer.write("<");
      writer.write("DAILY_SCHEDULE");
      writer.write(attr("ID", dailySchedule.getId()));
      writer.write(attr("NAME", dailySchedule.getName()));
      writer.write(attrInt("HOUR", dailySchedule.getTime().getHour()));
      writer.write(attrInt("MINUTE", dailySchedule.getTime().getMinute()));
      writer.write(attrInt("DURATION", dailySchedule.getTime().getDuration()));
      writer.write(attr("BACKUP_TYPE", dailySchedule.getBackupType()));
      writer.write(attrInt("BACKUP_INTERVAL", dailySchedule.getBackupInterval()));
      writer.write(attrBool("SCHEDULE_SHUTDOWN", dailySchedule.isScheduleShutdown()));
      writer.write(attrBool("ENABLED_SKIP_BACKUP", dailySchedule.isEnabledSkipBackup()));
      writer.write("/>");
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * Works like the daily parser, plus seven day attributes, each true only when it is exactly Y.
   */
  private ArrayList parseWeeklySchedules() throws XmlParseException {
    ArrayList weeklySchedules = new ArrayList();
    while ("WEEKLY_SCHEDULE".equals(xmlHelper.getName(currentElement))) {
      String id = xmlHelper.getValue(currentElement, "ID");
      String name = xmlHelper.getValue(currentElement, "NAME");
      String sun = xmlHelper.getValue(currentElement, "SUN");
      String mon = xmlHelper.getValue(currentElement, "MON");
      String tue = xmlHelper.getValue(currentElement, "TUE");
      String wed = xmlHelper.getValue(currentElement, "WED");
      String thu = xmlHelper.getValue(currentElement, "THU");
      String fri = xmlHelper.getValue(currentElement, "FRI");
      String sat = xmlHelper.getValue(currentElement, "SAT");
      String hour = xmlHelper.getValue(currentElement, "HOUR");
      String minute = xmlHelper.getValue(currentElement, "MINUTE");
      String duration = xmlHelper.getValue(currentElement, "DURATION");
      String backupType = xmlHelper.getValue(currentElement, "BACKUP_TYPE");
      String str = xmlHelper.getValue(currentElement, "BACKUP_INTERVAL");

      int backupInterval = (str != null) && (!"".equals(str)) ? Integer.parseInt(str) : -1;
      boolean scheduleShutdown = "Y".equals(xmlHelper.getValue(currentElement, "SCHEDULE_SHUTDOWN"));
      boolean enabledSkipBackup = "Y".equals(xmlHelper.getValue(currentElement, "ENABLED_SKIP_BACKUP"));
      WeeklySchedule weeklySchedule = new WeeklySchedule(id, name, "Y".equals(sun), "Y".equals(mon), "Y".equals(tue), "Y".equals(wed), "Y".equals(thu), "Y".equals(fri), "Y".equals(sat), hour, minute, duration, backupType, backupInterval, scheduleShutdown, enabledSkipBackup);
      weeklySchedules.add(weeklySchedule);
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }
    return weeklySchedules;
  }

  private void writeWeeklySchedules(Writer writer, BackupSet backupSet) throws IOException {
    ArrayList al = backupSet.getWeeklySchedules();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      WeeklySchedule weeklySchedule = (WeeklySchedule)al.get(i);
      writer.write("<");
      // The days array runs from Sunday at index 0 to Saturday at index 6, the order in which the
      // parser passes the flags to the constructor.
      boolean[] days = weeklySchedule.getDays();
      writer.write("WEEKLY_SCHEDULE");
      writer.write(attr("ID", weeklySchedule.getId()));
      writer.write(attr("NAME", weeklySchedule.getName()));
      writer.write(attrBool("SUN", days[0]));
      writer.write(attrBool("MON", days[1]));
      writer.write(attrBool("TUE", days[2]));
      writer.write(attrBool("WED", days[3]));
      writer.write(attrBool("THU", days[4]));
      writer.write(attrBool("FRI", days[5]));
      writer.write(attrBool("SAT", days[6]));
      writer.write(attrInt("HOUR", weeklySchedule.getTime().getHour()));
      writer.write(attrInt("MINUTE", weeklySchedule.getTime().getMinute()));
      writer.write(attrInt("DURATION", weeklySchedule.getTime().getDuration()));
      writer.write(attr("BACKUP_TYPE", weeklySchedule.getBackupType()));
      writer.write(attrInt("BACKUP_INTERVAL", weeklySchedule.getBackupInterval()));
      writer.write(attrBool("SCHEDULE_SHUTDOWN", weeklySchedule.isScheduleShutdown()));
      writer.write(attrBool("ENABLED_SKIP_BACKUP", weeklySchedule.isEnabledSkipBackup()));
      writer.write("/>");
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * Consumes MONTH_SCHEDULE elements. Besides the daily-style fields it reads DATE, OCCURRENCE and
   * CRITERIA, and may rewrite them as below.
   */
  private ArrayList parseMonthlySchedules() throws XmlParseException {
    ArrayList monthlySchedules = new ArrayList();
    while ("MONTH_SCHEDULE".equals(xmlHelper.getName(currentElement))) {
      String id = xmlHelper.getValue(currentElement, "ID");
      String name = xmlHelper.getValue(currentElement, "NAME");
      String date = xmlHelper.getValue(currentElement, "DATE");
      String occurrence = xmlHelper.getValue(currentElement, "OCCURRENCE");
      String criteria = xmlHelper.getValue(currentElement, "CRITERIA");
      String hour = xmlHelper.getValue(currentElement, "HOUR");
      String minute = xmlHelper.getValue(currentElement, "MINUTE");
      String duration = xmlHelper.getValue(currentElement, "DURATION");
      String backupType = xmlHelper.getValue(currentElement, "BACKUP_TYPE");
      String str = xmlHelper.getValue(currentElement, "BACKUP_INTERVAL");

      int backupInterval = (str != null) && (!"".equals(str)) ? Integer.parseInt(str) : -1;
      boolean scheduleShutdown = "Y".equals(xmlHelper.getValue(currentElement, "SCHEDULE_SHUTDOWN"));
      boolean enabledSkipBackup = "Y".equals(xmlHelper.getValue(currentElement, "ENABLED_SKIP_BACKUP"));

      // an "n-th day of the month" entry is turned into a plain date
      if (("0".equals(date)) && ("Day".equals(criteria))) {
        // Example: DATE=0, CRITERIA=Day and OCCURRENCE=Second give DATE=2 with occurrence and
        // criteria cleared. Last, or any unrecognised occurrence, leaves DATE at 0, so that entry
        // keeps its occurrence and criteria.
        if (!"Last".equals(occurrence)) {
          if ("First".equals(occurrence))
            date = "1";
          else if ("Second".equals(occurrence))
            date = "2";
          else if ("Third".equals(occurrence))
            date = "3";
          else if ("Fourth".equals(occurrence)) {
            date = "4";
          }

        }

        if (!"0".equals(date)) {
          occurrence = "";
          criteria = "";
        }
      }
      MonthlySchedule monthlySchedule = new MonthlySchedule(id, name, date, occurrence, criteria, hour, minute, duration, backupType, backupInterval, scheduleShutdown, enabledSkipBackup);
      monthlySchedules.add(monthlySchedule);
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }
    return monthlySchedules;
  }

  /**
   * Writes what the schedule holds, so an entry converted during parsing is saved as a plain date.
   */
  private void writeMonthlySchedules(Writer writer, BackupSet backupSet) throws IOException
  {
    ArrayList al = backupSet.getMonthlySchedules();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      MonthlySchedule monthlySchedule = (MonthlySchedule)al.get(i);
      writer.write("<");
      writer.write("MONTH_SCHEDULE");
      writer.write(attr("ID", monthlySchedule.getId()));
      writer.write(attr("NAME", monthlySchedule.getName()));
      writer.write(attr("OCCURRENCE", monthlySchedule.getOccurrence()));
      writer.write(attr("CRITERIA", monthlySchedule.getCriteria()));
      writer.write(attr("DATE", monthlySchedule.getDate()));
      writer.write(attrInt("HOUR", monthlySchedule.getTime().getHour()));
      writer.write(attrInt("MINUTE", monthlySchedule.getTime().getMinute()));
      writer.write(attrInt("DURATION", monthlySchedule.getTime().getDuration()));
      writer.write(attr("BACKUP_TYPE", monthlySchedule.getBackupType()));
      writer.write(attrInt("BACKUP_INTERVAL", monthlySchedule.getBackupInterval()));
      writer.write(attrBool("SCHEDULE_SHUTDOWN", monthlySchedule.isScheduleShutdown()));
      writer.write(attrBool("ENABLED_SKIP_BACKUP", monthlySchedule.isEnabledSkipBackup()));
      writer.write("/>");
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * Consumes CUSTOM_SCHEDULE elements, each with a DATE and the usual time fields; BACKUP_INTERVAL
   * defaults to -1.
   */
  private ArrayList parseCustomSchedules() throws XmlParseException {
    ArrayList customSchedules = new ArrayList();
    while ("CUSTOM_SCHEDULE".equals(xmlHelper.getName(currentElement))) {
      String id = xmlHelper.getValue(currentElement, "ID");
      String backupType = xmlHelper.getValue(currentElement, "BACKUP_TYPE");
      String name = xmlHelper.getValue(currentElement, "NAME");
      String date = xmlHelper.getValue(currentElement, "DATE");
      String hour = xmlHelper.getValue(currentElement, "HOUR");
      String minute = xmlHelper.getValue(currentElement, "MINUTE");
      String duration = xmlHelper.getValue(currentElement, "DURATION");
      String str = xmlHelper.getValue(currentElement, "BACKUP_INTERVAL");

      int backupInterval = (str != null) && (!"".equals(str)) ? Integer.parseInt(str) : -1;
      boolean scheduleShutdown = "Y".equals(xmlHelper.getValue(currentElement, "SCHEDULE_SHUTDOWN"));
      boolean enabledSkipBackup = "Y".equals(xmlHelper.getValue(currentElement, "ENABLED_SKIP_BACKUP"));
      CustomSchedule customSchedule = new CustomSchedule(id, name, date, hour, minute, duration, backupType, backupInterval, scheduleShutdown, enabledSkipBackup);
      customSchedules.add(customSchedule);
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }
    return customSchedules;
  }

  private void writeCustomSchedules(Writer writer, BackupSet backupSet) throws IOException
  {
    ArrayList al = backupSet.getCustomSchedules();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      CustomSchedule schedule = (CustomSchedule)al.get(i);
      writer.write("<");
      writer.write("CUSTOM_SCHEDULE");
      writer.write(attr("ID", schedule.getId()));
      writer.write(attr("NAME", schedule.getName()));
      writer.write(attr("BACKUP_TYPE", schedule.getBackupType()));
      writer.write(attr("DATE", schedule.getDate()));
      writer.write(attrInt("HOUR", schedule.getTime().getHour()));
      writer.write(attrInt("MINUTE", schedule.getTime().getMinute()));
      writer.write(attrInt("DURATION", schedule.getTime().getDuration()));
      writer.write(attrInt("BACKUP_INTERVAL", schedule.getBackupInterval()));
      writer.write(attrBool("SCHEDULE_SHUTDOWN", schedule.isScheduleShutdown()));
      writer.write(attrBool("ENABLED_SKIP_BACKUP", schedule.isEnabledSkipBackup()));
      writer.write("/>");
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * Consumes FILTER elements. The PATTERN children of each filter are collected in order and other
   * children are ignored. TOP_DIR must be present because endsWith is called on it, and it gets
   * the same trailing-separator trim as the sources.
   */
  private ArrayList parseFilters() throws XmlParseException
  {
    ArrayList filters = new ArrayList();
    while ("FILTER".equals(xmlHelper.getName(currentElement))) {
      String id = xmlHelper.getValue(currentElement, "ID");
      String name = xmlHelper.getValue(currentElement, "NAME");
      String topDir = xmlHelper.getValue(currentElement, "TOP_DIR");
      String type = xmlHelper.getValue(currentElement, "TYPE");
      String include = xmlHelper.getValue(currentElement, "INCLUDE");
      String only = xmlHelper.getValue(currentElement, "ONLY");
      String applyDir = xmlHelper.getValue(currentElement, "APPLY_DIR");
      String applyFile = xmlHelper.getValue(currentElement, "APPLY_FILE");
      ArrayList pattern = new ArrayList();
      Enumeration children = xmlHelper.getChildren(currentElement);
      while (children.hasMoreElements()) {
        XmlElement child = (XmlElement)children.nextElement();
        if ("PATTERN".equals(xmlHelper.getName(child)))
          pattern.add(xmlHelper.getText(child, "PATTERN"));
      }
      boolean windowsRoot = (AppConfig.IS_WINDOWS) && (topDir.endsWith(":\\"));
      boolean windowsServerRoot = (AppConfig.IS_WINDOWS_SERVER) && (topDir.endsWith(":\\"));
      if ((!windowsRoot) && (!windowsServerRoot) && (!topDir.equals("\\\\")) && (!topDir.equals("/")))
      {
        if (topDir.endsWith("\\"))
          topDir = topDir.substring(0, topDir.lastIndexOf("\\"));
        else if (topDir.endsWith("/")) {
          topDir = topDir.substring(0, topDir.lastIndexOf("/"));
        }
      }
      BackupFilter filter = new BackupFilter(id, name, topDir, type, "Y".equals(include), "Y".equals(only), "Y".equals(applyDir), "Y".equals(applyFile), pattern);

      filters.add(filter);
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }
    return filters;
  }

  /**
   * Patterns are written inside the FILTER element back to back, without line separators, and
   * parseFilters reads them back by scanning for PATTERN children.
   */
  private void writeFilters(Writer writer, BackupSet backupSet) throws IOException {
    ArrayList al = backupSet.getFilters();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      BackupFilter filter = (BackupFilter)al.get(i);
      writer.write("<");
      writer.write("FILTER");
      writer.write(attr("ID", filter.getId()));
      writer.write(attr("NAME", filter.getName()));
      writer.write(attr("TYPE", filter.getType()));
      writer.write(attr("TOP_DIR", filter.getTopDir()));
      writer.write(attrBool("INCLUDE", filter.isInclude()));
      writer.write(attrBool("ONLY", filter.isOnly()));
      writer.write(attrBool("APPLY_DIR", filter.isApplyDir()));
      writer.write(attrBool("APPLY_FILE", filter.isApplyFile()));
      writer.write(">");
      ArrayList pattern = filter.getPatterns();
      for (int p = 0; (pattern != null) && (p < pattern.size()); p++) {
        writeElement(writer, "PATTERN", (String)pattern.get(p));
      }
      writer.write("</FILTER>");
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * A missing RETENTION_POLICY gives a default policy; if several follow each other, the last one
   * wins. UNIT and PERIOD are required: a null UNIT or a non-numeric PERIOD throws. Only a
   * CUSTOMIZE unit reads the nested settings.
   */
  private RetentionPolicy parseRetentionPolicy()
    throws XmlParseException
  {
    RetentionPolicy retentionPolicy = new RetentionPolicy();
    while ("RETENTION_POLICY".equals(xmlHelper.getName(currentElement))) {
      String unit = xmlHelper.getValue(currentElement, "UNIT");
      String period = xmlHelper.getValue(currentElement, "PERIOD");
      retentionPolicy = new RetentionPolicy(unit, Integer.parseInt(period));
      if (unit.equals("CUSTOMIZE")) {
        // parseRetentionSettings updates this policy object itself, so its return value is not
        // needed.
        parseRetentionSettings(retentionPolicy);
      }
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }

    return retentionPolicy;
  }

  /**
   * The element always gets a start and end tag with the settings nested inside, whatever the
   * unit, but the parser reads those settings back only for CUSTOMIZE.
   */
  private void writeRetentionPolicy(Writer writer, BackupSet backupSet) throws IOException
  {
    RetentionPolicy retentionPolicy = backupSet.getRetentionPolicy();
    writer.write("<");
    writer.write("RETENTION_POLICY");
    writer.write(attr("UNIT", retentionPolicy.getUnit()));
    writer.write(attrInt("PERIOD", retentionPolicy.getPeriod()));
    writer.write(">");
    writer.write(LINE_SEPARATOR);
    writeRetentionSettings(writer, backupSet);
    writer.write("</");
    writer.write("RETENTION_POLICY");
    writer.write(">");
    writer.write(LINE_SEPARATOR);
  }

  /**
   * A missing INTEGRITY_CHECK gives the default object. START_HOUR and START_MINUTE have no
   * fallback and must be numeric. ENABLED is passed to the constructor as the raw string.
   */
  private IntegrityCheck parseIntegrityCheck()
    throws XmlParseException
  {
    IntegrityCheck integrityCheck = new IntegrityCheck();
    while ("INTEGRITY_CHECK".equals(xmlHelper.getName(currentElement))) {
      String enabled = xmlHelper.getValue(currentElement, "ENABLED");
      String frequency = xmlHelper.getValue(currentElement, "FREQUENCY");
      String hour = xmlHelper.getValue(currentElement, "START_HOUR");
      String minute = xmlHelper.getValue(currentElement, "START_MINUTE");
      integrityCheck = new IntegrityCheck(enabled, frequency, Integer.parseInt(hour), Integer.parseInt(minute));
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }

    return integrityCheck;
  }

  /**
   * ENABLED is written as Y or N from isEnabled, so parsing a written file always hands the
   * constructor one of those two strings.
   */
  private void writeIntegrityCheck(Writer writer, BackupSet backupSet) throws IOException
  {
    IntegrityCheck integrityCheck = backupSet.getIntegrityCheck();
    writer.write("<");
    writer.write("INTEGRITY_CHECK");
    writer.write(attrBool("ENABLED", integrityCheck.isEnabled()));
    writer.write(attr("FREQUENCY", integrityCheck.getFrequency()));
    writer.write(attrInt("START_HOUR", integrityCheck.getStartHour()));
    writer.write(attrInt("START_MINUTE", integrityCheck.getStartMinute()));
    writer.write("/>");
    writer.write(LINE_SEPARATOR);
  }

  /**
   * Enabled only for Y. An absent FAST_BACKUP gives the default object, and if several follow each
   * other, the last one wins.
   */
  private FastBackup parseFastBackup()
    throws XmlParseException
  {
    FastBackup fastBackup = new FastBackup();
    while ("FAST_BACKUP".equals(xmlHelper.getName(currentElement))) {
      String enabled = xmlHelper.getValue(currentElement, "ENABLED");
      String workingDir = xmlHelper.getValue(currentElement, "WORKING_DIR");
      fastBackup = new FastBackup("Y".equals(enabled), workingDir);
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }

    return fastBackup;
  }

  private void writeFastBackup(Writer writer, BackupSet backupSet) throws IOException
  {
    FastBackup fastBackup = backupSet.getFastBackup();
    writer.write("<");
    writer.write("FAST_BACKUP");
    writer.write(attrBool("ENABLED", fastBackup.isEnabled()));
    writer.write(attr("WORKING_DIR", fastBackup.getWorkingDir()));
    writer.write("/>");
    writer.write(LINE_SEPARATOR);
  }

  /**
   * Consumes SHARING elements and passes all four attributes through as strings.
   */
  private ArrayList parseSharings()
    throws XmlParseException
  {
    ArrayList sharings = new ArrayList();
    while ("SHARING".equals(xmlHelper.getName(currentElement))) {
      String id = xmlHelper.getValue(currentElement, "ID");
      String dir = xmlHelper.getValue(currentElement, "DIR");
      String pwd = xmlHelper.getValue(currentElement, "PWD");
      String priv = xmlHelper.getValue(currentElement, "PRIV");
      Sharing sharing = new Sharing(id, dir, pwd, priv);
      sharings.add(sharing);
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }

    return sharings;
  }

  private void writeSharings(Writer writer, BackupSet backupSet) throws IOException
  {
    ArrayList al = backupSet.getSharings();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      Sharing sharing = (Sharing)al.get(i);
      writer.write("<");
      writer.write("SHARING");
      writer.write(attr("ID", sharing.getId()));
      writer.write(attr("DIR", sharing.getDir()));
      writer.write(attr("PWD", sharing.getPwd()));
      writer.write(attr("PRIV", sharing.getPriv()));
      writer.write("/>");
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * PRE_CMD and POST_CMD elements share the Command type and the same four attributes; only the
   * element name tells them apart.
   */
  private ArrayList parsePreCmds() throws XmlParseException {
    ArrayList preCmds = new ArrayList();
    while ("PRE_CMD".equals(xmlHelper.getName(currentElement))) {
      String id = xmlHelper.getValue(currentElement, "ID");
      String name = xmlHelper.getValue(currentElement, "NAME");
      String path = xmlHelper.getValue(currentElement, "PATH");
      String workingDir = xmlHelper.getValue(currentElement, "WORKING_DIR");
      preCmds.add(new Command(id, name, path, workingDir));
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }

    return preCmds;
  }

  private void writePreCmds(Writer writer, BackupSet backupSet) throws IOException {
    ArrayList al = backupSet.getPreCmds();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      Command command = (Command)al.get(i);
      writer.write("<");
      writer.write("PRE_CMD");
      writer.write(attr("ID", command.getId()));
      writer.write(attr("NAME", command.getName()));
      writer.write(attr("PATH", command.getPath()));
      writer.write(attr("WORKING_DIR", command.getWorkingDir()));
      writer.write("/>");
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * Consumes the POST_CMD run that directly follows the PRE_CMD run under the cursor.
   */
  private ArrayList parsePostCmds() throws XmlParseException {
    ArrayList postCmds = new ArrayList();
    while ("POST_CMD".equals(xmlHelper.getName(currentElement))) {
      String id = xmlHelper.getValue(currentElement, "ID");
      String name = xmlHelper.getValue(currentElement, "NAME");
      String path = xmlHelper.getValue(currentElement, "PATH");
      String workingDir = xmlHelper.getValue(currentElement, "WORKING_DIR");
      postCmds.add(new Command(id, name, path, workingDir));
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }

    return postCmds;
  }

  private void writePostCmds(Writer writer, BackupSet backupSet) throws IOException {
    ArrayList al = backupSet.getPostCmds();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      Command command = (Command)al.get(i);
      writer.write("<");
      writer.write("POST_CMD");
      writer.write(attr("ID", command.getId()));
      writer.write(attr("NAME", command.getName()));
      writer.write(attr("PATH", command.getPath()));
      writer.write(attr("WORKING_DIR", command.getWorkingDir()));
      writer.write("/>");
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * Each archive frequency is on only for Y. An absent ARCHIVE gives the default schedule.
   */
  private ArchiveSchedule parseArchive() throws XmlParseException {
    ArchiveSchedule archive = new ArchiveSchedule();
    while ("ARCHIVE".equals(xmlHelper.getName(currentElement))) {
      String weekly = xmlHelper.getValue(currentElement, "WEEKLY");
      String monthly = xmlHelper.getValue(currentElement, "MONTHLY");
      String quarterly = xmlHelper.getValue(currentElement, "QUARTERLY");
      String yearly = xmlHelper.getValue(currentElement, "YEARLY");
      archive = new ArchiveSchedule("Y".equals(weekly), "Y".equals(monthly), "Y".equals(quarterly), "Y".equals(yearly));
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }

    return archive;
  }

  private void writeArchive(Writer writer, BackupSet backupSet) throws IOException {
    ArchiveSchedule archive = backupSet.getArchive();
    writer.write("<");
    writer.write("ARCHIVE");
    writer.write(attrBool("WEEKLY", archive.isWeekly()));
    writer.write(attrBool("MONTHLY", archive.isMonthly()));
    writer.write(attrBool("QUARTERLY", archive.isQuarterly()));
    writer.write(attrBool("YEARLY", archive.isYearly()));
    writer.write("/>");
    writer.write(LINE_SEPARATOR);
  }

  /**
   * Each ALLOWED_IP gives one range from START_IP to END_IP, kept as strings.
   */
  private ArrayList parseAllowedIps() throws XmlParseException {
    ArrayList allowedIps = new ArrayList();
    while ("ALLOWED_IP".equals(xmlHelper.getName(currentElement))) {
      String id = xmlHelper.getValue(currentElement, "ID");
      String startIp = xmlHelper.getValue(currentElement, "START_IP");
      String endIp = xmlHelper.getValue(currentElement, "END_IP");
      allowedIps.add(new AllowedIp(id, startIp, endIp));
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }

    return allowedIps;
  }

  private void writeAllowedIps(Writer writer, BackupSet backupSet) throws IOException
  {
    ArrayList al = backupSet.getAllowedIps();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      AllowedIp allowedIp = (AllowedIp)al.get(i);
      writer.write("<");
      writer.write("ALLOWED_IP");
      writer.write(attr("ID", allowedIp.getId()));
      writer.write(attr("START_IP", allowedIp.getStartIp()));
      writer.write(attr("END_IP", allowedIp.getEndIp()));
      writer.write("/>");
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * The object is built with the server before any element is read, so a missing
   * EXTRA_LOCAL_BACKUP still gives an object. The setters all act on that one object, so when
   * several elements follow each other, later values overwrite earlier ones.
   */
  private ExtraLocalBackup parseExtraLocalBackup() throws XmlParseException {
    ExtraLocalBackup extraLocalBackup = new ExtraLocalBackup(server);
    while ("EXTRA_LOCAL_BACKUP".equals(xmlHelper.getName(currentElement))) {
      extraLocalBackup.setEnabled("Y".equals(xmlHelper.getValue(currentElement, "ENABLED")));
      extraLocalBackup.setZip("Y".equals(xmlHelper.getValue(currentElement, "ZIP")));
      extraLocalBackup.setBackupTo(xmlHelper.getValue(currentElement, "BACKUP_TO"));
      extraLocalBackup.setSkipOffsiteBackup("Y".equals(xmlHelper.getValue(currentElement, "SKIP_OFFSITE_BACKUP")));
      // Inverted default: only an explicit N turns the permission off; an absent attribute or any
      // other value leaves it on.
      extraLocalBackup.setSetLocalCopyPermission(!"N".equals(xmlHelper.getValue(currentElement, "SET_LOCAL_COPY_PERMISSION")));
      extraLocalBackup.setEnableRetention("Y".equals(xmlHelper.getValue(currentElement, "ENABLE_RETENTION")));
      extraLocalBackup.setUnit(xmlHelper.getValue(currentElement, "UNIT"));
      String str = xmlHelper.getValue(currentElement, "PERIOD");
      extraLocalBackup.setPeriod(("".equals(str)) || (str == null) ? 0 : Integer.parseInt(str));
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }

    return extraLocalBackup;
  }

  /**
   * Mirrors parseExtraLocalBackup attribute for attribute. SET_LOCAL_COPY_PERMISSION is always
   * written as Y or N, so the inverted read default matters only for input that lacks it.
   */
  private void writeExtraLocalBackup(Writer writer, BackupSet backupSet) throws IOException
  {
    ExtraLocalBackup extraLocalBackup = backupSet.getExtraLocalBackup();
    writer.write("<");
    writer.write("EXTRA_LOCAL_BACKUP");
    writer.write(attrBool("ENABLED", extraLocalBackup.isEnabled()));
    writer.write(attrBool("ZIP", extraLocalBackup.isZip()));
    writer.write(attr("BACKUP_TO", extraLocalBackup.getBackupTo()));
    writer.write(attrBool("SKIP_OFFSITE_BACKUP", extraLocalBackup.isSkipOffsiteBackup()));
    writer.write(attrBool("SET_LOCAL_COPY_PERMISSION", extraLocalBackup.isSetLocalCopyPermission()));
    writer.write(attrBool("ENABLE_RETENTION", extraLocalBackup.isEnableRetention()));
    writer.write(attr("UNIT", extraLocalBackup.getUnit()));
    writer.write(attrInt("PERIOD", extraLocalBackup.getPeriod()));
    writer.write("/>");
    writer.write(LINE_SEPARATOR);
  }

  /**
   * Writes a text element with the tag as given and the value XML-escaped by StringUtil. value
   * must be non-null.
   */
  private void writeElement(Writer writer, Object tag, Object value) throws IOException
  {
    writer.write("<");
    writer.write(tag.toString());
    writer.write(">");
    writer.write(StringUtil.escapeXml(value.toString()));
    writer.write("</");
    writer.write(tag.toString());
    writer.write(">");
  }

  private String attrInt(Object name, int value) {
    return attr(name, Integer.toString(value));
  }

  /**
   * Booleans are written as Y or N, the only forms the parsers compare against.
   */
  private String attrBool(Object name, boolean value) {
    return attr(name, value ? "Y" : "N");
  }

  private String attrLong(Object name, long value) {
    return attr(name, Long.toString(value));
  }

  /**
   * Stores the date as epoch milliseconds; date must be non-null.
   */
  private String attrDate(Object name, Date date) {
    return attrLong(name, date.getTime());
  }

  /**
   * Returns the attribute text with a leading space, ready to append inside a start tag. A null
   * name gives the empty string, so the attribute is left out; a null value gives an empty value.
   * Example: attr("ID", null) gives ID="" preceded by a space.
   */
  private String attr(Object name, Object value) {
    if (name == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer(100);
    sb.append(" ");
    sb.append(name.toString());
    sb.append("=\"");
    if (value != null) {
      sb.append(StringUtil.escapeXml(value.toString()));
    }
    sb.append("\"");
    return sb.toString();
  }

  /**
   * Uses the local host name in upper case. It fills an empty host on the set, and turns any
   * selected source equal to the type string into that string plus the file separator and the host
   * name. Example on Windows with host name db1: that entry becomes the type string followed by
   * \DB1. If the local host cannot be resolved, nothing is changed.
   */
  private void qualifySqlServerSources(BackupSet backupSet) {
    if (!"Microsoft SQL Server".equals(backupSet.getType())) {
      return;
    }
    try {
      String hostname = InetAddress.getLocalHost().getHostName();
      hostname = hostname.toUpperCase();
      String oracleHost = backupSet.getOracleHost();

      if ((oracleHost == null) || ("".equals(oracleHost))) {
        backupSet.setOracleHost(hostname);
      }
      ArrayList sels = backupSet.getSelSources();
      for (int i = 0; (sels != null) && (i < sels.size()); i++) {
        String sel = (String)sels.get(i);
        if (sel.equals("Microsoft SQL Server")) {
          sels.set(i, sel + File.separator + hostname);
        }
      }
    }
    catch (UnknownHostException unknownHostException)
    {
    }
  }

  /**
   * Reads the RETENTION_SETTING children of the policy element under the cursor until the first
   * element with another name, building one group per element with ID defaulting to 0 and NAME to
   * empty. The settings replace the policy's list only when the element has children, and the
   * policy passed in is returned.
   */
  private RetentionPolicy parseRetentionSettings(RetentionPolicy retentionPolicy) throws XmlParseException
  {
    ArrayList settings = new ArrayList();
    Enumeration children = xmlHelper.getChildren(currentElement);
    if (children.hasMoreElements()) {
      XmlElement child = (XmlElement)children.nextElement();
      while ("RETENTION_SETTING".equals(xmlHelper.getName(child))) {
        RetentionSettingGroup setting = new RetentionSettingGroup();

        String id = xmlHelper.getValue(child, "ID");
        setting.setId((id == null) || ("".equals(id)) ? 0L : Long.parseLong(id));
        String name = xmlHelper.getValue(child, "NAME");
        setting.setName(name == null ? "" : name);
        setting.setOverLapSensitive("Y".equals(xmlHelper.getValue(child, "OVER_LAP_SENSITIVE")));

        setting = parseRetentionSetting(setting, child);
        settings.add(setting);
        if (!children.hasMoreElements()) {
          break;
        }
        child = (XmlElement)children.nextElement();
      }
      retentionPolicy.setSettings(settings);
      return retentionPolicy;
    }
    return retentionPolicy;
  }

  /**
   * Adds one RetentionSetting per SETTING child and stops at the first child with another name.
   * Absent numeric fields become -1 (ID becomes 0), absent strings become empty, and each day flag
   * is true only for Y. Example: a SETTING with only TYPE and DAY=15 gives id 0, day 15, and -1
   * for numbers to keep, week, month and year.
   */
  private RetentionSettingGroup parseRetentionSetting(RetentionSettingGroup setting, XmlElement element) throws XmlParseException
  {
    Enumeration itemChildren = xmlHelper.getChildren(element);
    RetentionSetting item;
    for (XmlElement itemChild; itemChildren.hasMoreElements(); ) { itemChild = (XmlElement)itemChildren.nextElement();
      if (!"SETTING".equals(xmlHelper.getName(itemChild))) break;
      String id = xmlHelper.getValue(itemChild, "ID");
      long itemId = (id == null) || ("".equals(id)) ? 0L : Long.parseLong(id);
      String name = xmlHelper.getValue(itemChild, "NAME");
      name = name == null ? "" : name;
      String type = xmlHelper.getValue(itemChild, "TYPE");
      type = type == null ? "" : type;
      String str = xmlHelper.getValue(itemChild, "NUMBERS_TO_KEEP");
      str = (str == null) || ("".equals(str)) ? "-1" : str;
      int numbersToKeep = Integer.parseInt(str);
      String dateType = xmlHelper.getValue(itemChild, "DATE_TYPE");
      dateType = dateType == null ? "" : dateType;
      boolean sun = "Y".equals(xmlHelper.getValue(itemChild, "SUN"));
      boolean mon = "Y".equals(xmlHelper.getValue(itemChild, "MON"));
      boolean tue = "Y".equals(xmlHelper.getValue(itemChild, "TUE"));
      boolean wed = "Y".equals(xmlHelper.getValue(itemChild, "WED"));
      boolean thu = "Y".equals(xmlHelper.getValue(itemChild, "THU"));
      boolean fri = "Y".equals(xmlHelper.getValue(itemChild, "FRI"));
      boolean sat = "Y".equals(xmlHelper.getValue(itemChild, "SAT"));
      str = xmlHelper.getValue(itemChild, "DAY");
      str = (str == null) || ("".equals(str)) ? "-1" : str;
      int day = Integer.parseInt(str);
      str = xmlHelper.getValue(itemChild, "WEEK");
      str = (str == null) || ("".equals(str)) ? "-1" : str;
      int week = Integer.parseInt(str);
      str = xmlHelper.getValue(itemChild, "MONTH");
      str = (str == null) || ("".equals(str)) ? "-1" : str;
      int month = Integer.parseInt(str);
      str = xmlHelper.getValue(itemChild, "YEAR");
      str = (str == null) || ("".equals(str)) ? "-1" : str;
      int year = Integer.parseInt(str);
      item = new RetentionSetting(itemId, name, type, numbersToKeep, dateType, sun, mon, tue, wed, thu, fri, sat, day, week, month, year);
      setting.addSetting(item);
    }
    return setting;
  }

  /**
   * The policy's settings list must be non-null. Each group is written with its items nested
   * inside, the layout parseRetentionSettings expects.
   */
  private void writeRetentionSettings(Writer writer, BackupSet backupSet) throws IOException {
    RetentionPolicy retentionPolicy = backupSet.getRetentionPolicy();
    ArrayList settings = retentionPolicy.getSettings();
    Iterator it = settings.iterator();
    while (it.hasNext()) {
      RetentionSettingGroup setting = (RetentionSettingGroup)it.next();
      writer.write("<");
      writer.write("RETENTION_SETTING");
      writer.write(attrLong("ID", setting.getId()));
      writer.write(attr("NAME", setting.getName()));
      writer.write(attr("OVER_LAP_SENSITIVE", setting.isOverLapSensitive() ? "Y" : "N"));
      writer.write(">");
      writer.write(LINE_SEPARATOR);
      writeRetentionSettingItems(writer, setting.getSettings());
      writer.write("</RETENTION_SETTING>");
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * Writes every item as a SETTING element with all of its fields, including -1 defaults, so the
   * values read back unchanged.
   */
  private void writeRetentionSettingItems(Writer writer, ArrayList settings) throws IOException {
    Iterator it = settings.iterator();
    while (it.hasNext()) {
      RetentionSetting setting = (RetentionSetting)it.next();
      writer.write("<");
      writer.write("SETTING");
      writer.write(attrLong("ID", setting.getId()));
      writer.write(attr("NAME", setting.getName()));
      writer.write(attr("TYPE", setting.getType()));
      writer.write(attrInt("NUMBERS_TO_KEEP", setting.getNumbersToKeep()));
      writer.write(attr("DATE_TYPE", setting.getDateType()));
      writer.write(attrBool("SUN", setting.isSun()));
      writer.write(attrBool("MON", setting.isMon()));
      writer.write(attrBool("TUE", setting.isTue()));
      writer.write(attrBool("WED", setting.isWed()));
      writer.write(attrBool("THU", setting.isThu()));
      writer.write(attrBool("FRI", setting.isFri()));
      writer.write(attrBool("SAT", setting.isSat()));
      writer.write(attrInt("DAY", setting.getDay()));
      writer.write(attrInt("WEEK", setting.getWeek()));
      writer.write(attrInt("MONTH", setting.getMonth()));
      writer.write(attrInt("YEAR", setting.getYear()));
      writer.write("/>");
      writer.write(LINE_SEPARATOR);
    }
  }

  // replaces a path by its canonical form when the two differ only in case
  private void canonicalizePaths(ArrayList sources) {
    // Any other difference, such as a resolved link or a relative path made absolute, leaves the
    // entry unchanged, and errors from getCanonicalPath are ignored. Example: if the canonical
    // form of c:\data is C:\Data, the entry is replaced; if it is D:\other, it is kept.
    for (int i = 0; (sources != null) && (i < sources.size()); i++) {
      String path = (String)sources.get(i);
      File file = new File(path);
      try {
        String canonicalPath = file.getCanonicalPath();
        if ((!path.equals(canonicalPath)) && (path.toLowerCase().equals(canonicalPath.toLowerCase()))) {
          // Removing and reinserting at the same index keeps the list order and size, so the loop
          // index stays valid.
          sources.remove(i);
          sources.add(i, canonicalPath);
        }
      }
      catch (Exception localException)
      {
      }
    }
  }

  /**
   * Each day value is stored as the raw attribute string, indexed from Sunday at 0 to Saturday at
   * 6. An absent element leaves the default object.
   */
  private DeltaWeeklySchedule parseDeltaWeekly() throws XmlParseException {
    DeltaWeeklySchedule deltaWeekly = new DeltaWeeklySchedule();
    while ("DELTA_WEEKLY_SCHEDULE".equals(xmlHelper.getName(currentElement))) {
      deltaWeekly.setDay(0, xmlHelper.getValue(currentElement, "SUN"));
      deltaWeekly.setDay(1, xmlHelper.getValue(currentElement, "MON"));
      deltaWeekly.setDay(2, xmlHelper.getValue(currentElement, "TUE"));
      deltaWeekly.setDay(3, xmlHelper.getValue(currentElement, "WED"));
      deltaWeekly.setDay(4, xmlHelper.getValue(currentElement, "THU"));
      deltaWeekly.setDay(5, xmlHelper.getValue(currentElement, "FRI"));
      deltaWeekly.setDay(6, xmlHelper.getValue(currentElement, "SAT"));
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }

    return deltaWeekly;
  }

  /**
   * Writes the seven stored day strings back as they are, with no Y/N conversion, matching what
   * the parser stores.
   */
  private void writeDeltaWeekly(Writer writer, BackupSet backupSet) throws IOException
  {
    DeltaWeeklySchedule setting = backupSet.getDeltaWeekly();
    writer.write("<");
    String[] days = setting.getDays();
    writer.write("DELTA_WEEKLY_SCHEDULE");
    writer.write(attr("SUN", days[0]));
    writer.write(attr("MON", days[1]));
    writer.write(attr("TUE", days[2]));
    writer.write(attr("WED", days[3]));
    writer.write(attr("THU", days[4]));
    writer.write(attr("FRI", days[5]));
    writer.write(attr("SAT", days[6]));
    writer.write("/>");
    writer.write(LINE_SEPARATOR);
  }

  /**
   * An absent or empty DATE becomes 0. OCCURRENCE, CRITERIA and the twelve month values are stored
   * as read, with months indexed from January at 0 to December at 11.
   */
  private DeltaMonthlySchedule parseDeltaMonthly() throws XmlParseException {
    DeltaMonthlySchedule deltaMonthly = new DeltaMonthlySchedule();
    while ("DELTA_MONTHLY_SCHEDULE".equals(xmlHelper.getName(currentElement))) {
      String value = xmlHelper.getValue(currentElement, "DATE");
      deltaMonthly.setDate((value == null) || ("".equals(value)) ? 0 : Integer.parseInt(value));
      deltaMonthly.setOccurrence(xmlHelper.getValue(currentElement, "OCCURRENCE"));
      deltaMonthly.setCriteria(xmlHelper.getValue(currentElement, "CRITERIA"));
      deltaMonthly.setMonth(0, xmlHelper.getValue(currentElement, "JAN"));
      deltaMonthly.setMonth(1, xmlHelper.getValue(currentElement, "FEB"));
      deltaMonthly.setMonth(2, xmlHelper.getValue(currentElement, "MAR"));
      deltaMonthly.setMonth(3, xmlHelper.getValue(currentElement, "APR"));
      deltaMonthly.setMonth(4, xmlHelper.getValue(currentElement, "MAY"));
      deltaMonthly.setMonth(5, xmlHelper.getValue(currentElement, "JUN"));
      deltaMonthly.setMonth(6, xmlHelper.getValue(currentElement, "JUL"));
      deltaMonthly.setMonth(7, xmlHelper.getValue(currentElement, "AUG"));
      deltaMonthly.setMonth(8, xmlHelper.getValue(currentElement, "SEP"));
      deltaMonthly.setMonth(9, xmlHelper.getValue(currentElement, "OCT"));
      deltaMonthly.setMonth(10, xmlHelper.getValue(currentElement, "NOV"));
      deltaMonthly.setMonth(11, xmlHelper.getValue(currentElement, "DEC"));
      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }

    return deltaMonthly;
  }

  /**
   * DATE is written as an integer and the remaining values as stored strings, in the attribute
   * names the parser reads.
   */
  private void writeDeltaMonthly(Writer writer, BackupSet backupSet) throws IOException
  {
    DeltaMonthlySchedule setting = backupSet.getDeltaMonthly();
    writer.write("<");
    String[] months = setting.getMonths();
    writer.write("DELTA_MONTHLY_SCHEDULE");
    writer.write(attrInt("DATE", setting.getDate()));
    writer.write(attr("OCCURRENCE", setting.getOccurrence()));
    writer.write(attr("CRITERIA", setting.getCriteria()));
    writer.write(attr("JAN", months[0]));
    writer.write(attr("FEB", months[1]));
    writer.write(attr("MAR", months[2]));
    writer.write(attr("APR", months[3]));
    writer.write(attr("MAY", months[4]));
    writer.write(attr("JUN", months[5]));
    writer.write(attr("JUL", months[6]));
    writer.write(attr("AUG", months[7]));
    writer.write(attr("SEP", months[8]));
    writer.write(attr("OCT", months[9]));
    writer.write(attr("NOV", months[10]));
    writer.write(attr("DEC", months[11]));
    writer.write("/>");
    writer.write(LINE_SEPARATOR);
  }

  /**
   * Maps a host value read from the XML for set id. With no configuration the value is returned
   * unchanged. If the configuration marks the set hidden, the hidden value is returned. For a set
   * that is not hidden, a value equal to the hidden value becomes empty, and any other value is
   * kept. Any Throwable is printed and the value chosen so far is returned.
   */
  private String resolveHiddenValue(String candidate, String id)
  {
    BackupConfig config = server.getBackupConfig();
    String retval = candidate;
    if (config == null)
      return retval;
    try
    {
      if (config.isHidden(id))
        retval = AppConfig.hiddenValue();
      else if (candidate.equals(AppConfig.hiddenValue()))
        retval = "";
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    return retval;
  }

  /**
   * Chooses what to write for SCHEDULE_HOST. A hidden set writes the hidden value; a stored value
   * equal to the hidden value is written as empty; with visibleOnly, a set that is not visible
   * writes ?. Otherwise the stored host is written. The stored host must be non-null, which
   * parseBackupSets ensures for the value it passes in.
   */
  private String scheduleHost(BackupSet set, boolean visibleOnly) {
    String toExport = set.getScheduleHost();
    if (set.isScheduleHostHidden()) {
      return AppConfig.hiddenValue();
    }
    String tmp = toExport;
    if (tmp.equals(AppConfig.hiddenValue())) {
      return "";
    }
    if (visibleOnly) {
      if (set.isVisible()) {
        return toExport;
      }
      return "?";
    }

    return toExport;
  }

  /**
   * Follows the same decision order as scheduleHost, with one side effect: when the name is
   * replaced by ?, logout backup is switched off on the set itself, so it stays off in memory as
   * well as in the output.
   */
  private String logoutReminderComputer(BackupSet set, boolean visibleOnly)
  {
    String toExport = set.getLogoutReminderComputer();
    if (set.isLogoutReminderHidden()) {
      return AppConfig.hiddenValue();
    }
    String tmp = toExport;
    if (tmp.equals(AppConfig.hiddenValue())) {
      return "";
    }
    if ((!visibleOnly) || (set.isVisible())) {
      return toExport;
    }
    set.setLogoutBackupEnabled(false);
    return "?";
  }

  /**
   * Same rule and side effect as logoutReminderComputer, applied to the offline backup name and
   * flag.
   */
  private String offlineBackupComputer(BackupSet set, boolean visibleOnly)
  {
    String toExport = set.getOfflineBackupComputer();
    if (set.isOfflineHidden()) {
      return AppConfig.hiddenValue();
    }
    String tmp = toExport;
    if (tmp.equals(AppConfig.hiddenValue())) {
      return "";
    }
    if ((!visibleOnly) || (set.isVisible())) {
      return toExport;
    }
    set.setOfflineBackupEnabled(false);
    return "?";
  }

  /**
   * Builds CDP settings from a CDP element under the cursor, or returns a default CdpSettings when
   * there is none. The intervals default to 60 and 10. Source and filter children are read from
   * the CDP element itself, not through the shared cursor.
   */
  private CdpSettings parseCdp() throws XmlParseException
  {
    CdpSettings cdpSettings = null;
    while ("CDP".equals(xmlHelper.getName(currentElement))) {
      String cdpComputerName = "";
      int timeMarkInterval = 60;
      int minUpdateInterval = 10;
      boolean excludeSystemFiles = true;
      String type = "all-volume";
      ArrayList selSources = new ArrayList();
      ArrayList cdpFilters = new ArrayList();

      int iptObserveForSecond = 0;

      long nwkTsh = 0L;

      boolean nwkConsider = false;
      long cpuTsh = 0L;

      boolean cpuConsider = false;

      boolean iptConsider = false;

      String cdpComputerName2 = xmlHelper.getValue(currentElement, "CDP_COMPUTER_NAME");
      boolean enabled = "Y".equals(xmlHelper.getValue(currentElement, "ENABLED_CDP"));
      type = xmlHelper.getValue(currentElement, "TYPE");

      String s1 = xmlHelper.getValue(currentElement, "CDP_TIME_MARK_INTERVAL");
      timeMarkInterval = (s1 == null) || ("".equals(s1)) ? 60 : Integer.parseInt(s1);

      s1 = xmlHelper.getValue(currentElement, "CDP_MIN_UPDATE_INTERVAL");
      minUpdateInterval = (s1 == null) || ("".equals(s1)) ? 10 : Integer.parseInt(s1);

      excludeSystemFiles = "Y".equals(xmlHelper.getValue(currentElement, "EXCLUDE_SYSTEM_FILES"));
      selSources = parseCdpSelSources();
      cdpFilters = parseCdpFilters();

      // Each idle check is forced off when its value is missing. Example:
      // IDLEBKP_IS_CONSIDER_CPU=Y with no IDLEBKP_CPU_TSH gives a CPU check that is off, with
      // value 0. The NWK and IPT checks follow the same rule.
      cpuConsider = "Y".equals(xmlHelper.getValue(currentElement, "IDLEBKP_IS_CONSIDER_CPU"));
      s1 = xmlHelper.getValue(currentElement, "IDLEBKP_CPU_TSH");
      if ((s1 == null) || ("".equals(s1))) {
        cpuTsh = 0L;
        cpuConsider = false;
      } else {
        cpuTsh = Long.parseLong(s1);
      }
      nwkConsider = "Y".equals(xmlHelper.getValue(currentElement, "IDLEBKP_IS_CONSIDER_NWK"));
      s1 = xmlHelper.getValue(currentElement, "IDLEBKP_NWK_TSH");
      if ((s1 == null) || ("".equals(s1))) {
        nwkTsh = 0L;
        nwkConsider = false;
      } else {
        nwkTsh = Long.parseLong(s1);
      }
      iptConsider = "Y".equals(xmlHelper.getValue(currentElement, "IDLEBKP_IS_CONSIDER_IPT"));
      s1 = xmlHelper.getValue(currentElement, "IDLEBKP_IPT_OBSERVE_FOR_SECOND");
      if ((s1 == null) || ("".equals(s1))) {
        iptObserveForSecond = 0;
        iptConsider = false;
      } else {
        iptObserveForSecond = Integer.parseInt(s1);
      }
      cdpSettings = new CdpSettings(timeMarkInterval, minUpdateInterval, excludeSystemFiles, type, selSources, cdpFilters, cdpComputerName2, enabled, cpuConsider, cpuTsh, nwkConsider, nwkTsh, iptConsider, iptObserveForSecond);

      if (!elements.hasMoreElements()) {
        break;
      }
      currentElement = ((XmlElement)elements.nextElement());
    }

    return cdpSettings == null ? new CdpSettings() : cdpSettings;
  }

  /**
   * Decides the ENABLED_CDP value written. It is false for a null set, true when CDP is hidden for
   * the set, false when the stored computer name equals the hidden value ignoring case, and
   * otherwise whether CDP is present.
   */
  public static boolean isCdpEnabled(BackupSet set) {
    if (set == null) {
      return false;
    }

    if (set.isCdpHidden()) {
      return true;
    }

    if (AppConfig.hiddenValue().equalsIgnoreCase(set.getCdpComputerName())) {
      return false;
    }

    return set.isCdpPresent();
  }

  /**
   * Returns the CDP computer name to write: null for a null set; the hidden value when hidden;
   * empty when CDP is present but the stored name equals the hidden value ignoring case; ? for a
   * set that is not visible when visibleOnly is set; otherwise the stored name. Unlike the logout
   * and offline helpers, it changes nothing on the set.
   */
  public static String cdpComputerName(BackupSet set, boolean visibleOnly) {
    if (set == null) {
      return null;
    }

    if (set.isCdpHidden()) {
      return AppConfig.hiddenValue();
    }

    String cdpComputerName = set.getCdpComputerName();

    if ((set.isCdpPresent()) && (AppConfig.hiddenValue().equalsIgnoreCase(cdpComputerName))) {
      return "";
    }

    if ((visibleOnly) && (!set.isVisible())) {
      return "?";
    }

    return cdpComputerName;
  }

  /**
   * Always writes a CDP element, with sources and then filters nested inside, the children
   * parseCdp reads. The enable flag and computer name come from the two static helpers.
   */
  private void writeCdp(Writer writer, BackupSet backupSet, boolean visibleOnly) throws IOException
  {
    writer.write("<");
    writer.write("CDP");
    writer.write(attr("CDP_COMPUTER_NAME", cdpComputerName(backupSet, visibleOnly)));
    writer.write(attrBool("ENABLED_CDP", isCdpEnabled(backupSet)));
    writer.write(attr("TYPE", backupSet.getCdpType()));
    writer.write(attrInt("CDP_TIME_MARK_INTERVAL", backupSet.getCdpTimeMarkInterval()));
    writer.write(attrInt("CDP_MIN_UPDATE_INTERVAL", backupSet.getCdpMinUpdateInterval()));
    writer.write(attrBool("EXCLUDE_SYSTEM_FILES", backupSet.isExcludeSystemFiles()));
    writer.write(attrBool("IDLEBKP_IS_CONSIDER_CPU", backupSet.isCdpIdleConsiderCpu()));
    writer.write(attrLong("IDLEBKP_CPU_TSH", backupSet.getCdpIdleCpuTsh()));
    writer.write(attrBool("IDLEBKP_IS_CONSIDER_NWK", backupSet.isCdpIdleConsiderNwk()));
    writer.write(attrLong("IDLEBKP_NWK_TSH", backupSet.getCdpIdleNwkTsh()));
    writer.write(attrBool("IDLEBKP_IS_CONSIDER_IPT", backupSet.isCdpIdleConsiderIpt()));
    writer.write(attrInt("IDLEBKP_IPT_OBSERVE_FOR_SECOND", backupSet.getCdpIdleIptObserveSecond()));

    writer.write(">");
    writer.write(LINE_SEPARATOR);
    writeCdpSelSources(writer, backupSet);
    writeCdpFilters(writer, backupSet);
    writer.write("</");
    writer.write("CDP");
    writer.write(">");
    writer.write(LINE_SEPARATOR);
  }

  /**
   * Reads every CDP_FILTER child of the CDP element, ignoring other children, and collects PATTERN
   * grandchildren in order. ONLY is always passed as true, so the ONLY attribute that
   * writeCdpFilters emits has no effect on read.
   */
  private ArrayList parseCdpFilters() throws XmlParseException {
    ArrayList cdpfilters = new ArrayList();
    Enumeration children = xmlHelper.getChildren(currentElement);
    while (children.hasMoreElements()) {
      XmlElement child = (XmlElement)children.nextElement();
      if (!"CDP_FILTER".equals(xmlHelper.getName(child)))
        continue;
      String id = xmlHelper.getValue(child, "ID");
      String name = xmlHelper.getValue(child, "NAME");
      String topDir = xmlHelper.getValue(child, "TOP_DIR");
      String type = xmlHelper.getValue(child, "TYPE");
      String include = xmlHelper.getValue(child, "INCLUDE");
      String applyDir = xmlHelper.getValue(child, "APPLY_DIR");
      String applyFile = xmlHelper.getValue(child, "APPLY_FILE");
      ArrayList pattern = new ArrayList();
      Enumeration patternElement = xmlHelper.getChildren(child);
      while (patternElement.hasMoreElements()) {
        XmlElement cdpFilterElement = (XmlElement)patternElement.nextElement();
        if ("PATTERN".equals(xmlHelper.getName(cdpFilterElement))) {
          pattern.add(xmlHelper.getText(cdpFilterElement, "PATTERN"));
        }
      }
      boolean windowsRoot = (AppConfig.IS_WINDOWS) && (topDir.endsWith(":\\"));
      boolean windowsServerRoot = (AppConfig.IS_WINDOWS_SERVER) && (topDir.endsWith(":\\"));
      if ((!windowsRoot) && (!windowsServerRoot) && (!topDir.equals("\\\\")) && (!topDir.equals("/")))
      {
        if (topDir.endsWith("\\"))
          topDir = topDir.substring(0, topDir.lastIndexOf("\\"));
        else if (topDir.endsWith("/")) {
          topDir = topDir.substring(0, topDir.lastIndexOf("/"));
        }
      }
      BackupFilter filter = new BackupFilter(id, name, topDir, type, "Y".equals(include), true, "Y".equals(applyDir), "Y".equals(applyFile), pattern);

      cdpfilters.add(filter);
    }
    return cdpfilters;
  }

  /**
   * Uses the same layout as writeFilters under the CDP_FILTER name, with patterns nested back to
   * back.
   */
  private void writeCdpFilters(Writer writer, BackupSet backupSet) throws IOException {
    ArrayList al = backupSet.getCdpFilters();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      BackupFilter filter = (BackupFilter)al.get(i);
      writer.write("<");
      writer.write("CDP_FILTER");
      writer.write(attr("ID", filter.getId()));
      writer.write(attr("NAME", filter.getName()));
      writer.write(attr("TYPE", filter.getType()));
      writer.write(attr("TOP_DIR", filter.getTopDir()));
      writer.write(attrBool("INCLUDE", filter.isInclude()));
      writer.write(attrBool("ONLY", filter.isOnly()));
      writer.write(attrBool("APPLY_DIR", filter.isApplyDir()));
      writer.write(attrBool("APPLY_FILE", filter.isApplyFile()));
      writer.write(">");
      ArrayList pattern = filter.getPatterns();
      for (int p = 0; (pattern != null) && (p < pattern.size()); p++) {
        writeElement(writer, "PATTERN", (String)pattern.get(p));
      }
      writer.write("</CDP_FILTER>");
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * Reads the CDP_SEL_SOURCE children of the CDP element with the same normalisation as
   * parseSelSources, except that an empty entry, or a single-character entry other than /, ends
   * the scan, so entries after it are not read. Example: the sources /a, x and /b give only /a.
   */
  private ArrayList parseCdpSelSources()
    throws XmlParseException
  {
    ArrayList selSources = new ArrayList();
    Enumeration children = xmlHelper.getChildren(currentElement);
    while (children.hasMoreElements()) {
      XmlElement child = (XmlElement)children.nextElement();
      if (!"CDP_SEL_SOURCE".equals(xmlHelper.getName(child)))
        continue;
      String text = xmlHelper.getText(child, "CDP_SEL_SOURCE");
      if ("".equals(text)) {
        break;
      }
      if ((text.length() == 1) && (!"/".equals(text))) {
        break;
      }
      if ((AppConfig.IS_WINDOWS) && (text.endsWith(":"))) {
        text = text + File.separator;
      }
      boolean windowsRoot =
        (AppConfig.IS_WINDOWS) && (text.endsWith(":\\"));
      boolean windowsServerRoot = (AppConfig.IS_WINDOWS_SERVER) && (text.endsWith(":\\"));
      if ((!windowsRoot) && (!windowsServerRoot) && (!text.equals("\\\\")) && (!text.equals("/")))
      {
        if (text.endsWith("\\"))
          text = text.substring(0, text.lastIndexOf("\\"));
        else if (text.endsWith("/")) {
          text = text.substring(0, text.lastIndexOf("/"));
        }
      }
      selSources.add(text);
    }

    canonicalizePaths(selSources);
    return selSources;
  }

  /**
   * Each CDP source becomes a CDP_SEL_SOURCE text element on its own line, inside the CDP element.
   */
  private void writeCdpSelSources(Writer writer, BackupSet backupSet) throws IOException {
    ArrayList al = backupSet.getCdpSelSources();
    for (int i = 0; (al != null) && (i < al.size()); i++) {
      writeElement(writer, "CDP_SEL_SOURCE", (String)al.get(i));
      writer.write(LINE_SEPARATOR);
    }
  }

  /**
   * Copies KEY_TYPE, ALGORITHM, MODE and KEY as read. setLength is called only when LENGTH is
   * present and non-empty.
   */
  private EncryptingKey parseEncryptingKey()
    throws XmlParseException
  {
    EncryptingKey encryptingKey = new EncryptingKey();
    while ("ENCRYPTING_KEY".equals(xmlHelper.getName(currentElement))) {
      encryptingKey.setKeyType(xmlHelper.getValue(
        currentElement, "KEY_TYPE"));
      encryptingKey.setAlgorithm(xmlHelper.getValue(
        currentElement, "ALGORITHM"));
      encryptingKey.setMode(xmlHelper.getValue(currentElement, "MODE"));
      encryptingKey.setKey(xmlHelper.getValue(currentElement, "KEY"));
      String keyLength = xmlHelper.getValue(currentElement, "LENGTH");
      if ((keyLength != null) && (!"".equals(keyLength))) {
        encryptingKey.setLength(Integer.parseInt(keyLength));
      }
      if (!elements.hasMoreElements())
        break;
      currentElement = ((XmlElement)elements.nextElement());
    }
    return encryptingKey;
  }

  /**
   * The element is written from the configuration's KeyInfo for this set id, with the key passed
   * through StringUtil.encode. With no configuration or no KeyInfo, nothing is written, and the
   * parser then returns a default EncryptingKey.
   */
  private void writeEncryptingKey(Writer writer, BackupSet backupSet) throws IOException
  {
    BackupConfig config = server.getBackupConfig();
    KeyInfo keyInfo = config == null ? null : config.getKeyInfo(backupSet.getId());
    if (keyInfo == null) {
      return;
    }
    writer.write("<");
    writer.write("ENCRYPTING_KEY");
    writer.write(attr("ALGORITHM", keyInfo.getAlgorithm()));
    writer.write(attr("MODE", keyInfo.getMode()));
    writer.write(attr("KEY", StringUtil.encode(keyInfo.getKey())));
    writer.write(attr("LENGTH", keyInfo.getLength()));
    writer.write("/>");
    writer.write(LINE_SEPARATOR);
  }

  /**
   * RUN is true only for Y; an absent, empty or other value gives false. BACKUP_TYPE is stored as
   * read.
   */
  private RunBackup parseRunBackup() throws XmlParseException
  {
    RunBackup runBackup = new RunBackup();
    while ("RUN_BACKUP".equals(xmlHelper.getName(currentElement))) {
      String isRun = xmlHelper.getValue(currentElement, "RUN");
      runBackup.setRun((isRun != null) && (!"".equals(isRun)) ? "Y".equals(isRun) : false);
      runBackup.setBackupType(xmlHelper.getValue(currentElement, "BACKUP_TYPE"));
      if (!elements.hasMoreElements())
        break;
      currentElement = ((XmlElement)elements.nextElement());
    }

    return runBackup;
  }

  /**
   * Always writes RUN_BACKUP, with RUN as Y or N.
   */
  private void writeRunBackup(Writer writer, BackupSet backupSet) throws IOException
  {
    RunBackup runBackup = backupSet.getRunBackup();
    writer.write("<");
    writer.write("RUN_BACKUP");
    writer.write(attrBool("RUN", runBackup.isRun()));
    writer.write(attr("BACKUP_TYPE", runBackup.getBackupType()));
    writer.write("/>");
    writer.write(LINE_SEPARATOR);
  }

  /**
   * Reads the SERVER elements left under the cursor after the backup sets and passes OBS_VERSION,
   * with absence mapped to empty, to the server; if several follow, the last one wins. Without a
   * SERVER element, the server's version is not touched.
   */
  private void parseServerVersion() throws XmlParseException
  {
    while ("SERVER".equals(xmlHelper.getName(currentElement))) {
      String version = xmlHelper.getValue(currentElement, "OBS_VERSION");
      version = (version == null) || ("".equals(version)) ? "" : version;
      server.setObsVersion(version);
      if (!elements.hasMoreElements())
        break;
      currentElement = ((XmlElement)elements.nextElement());
    }
  }

  /**
   * For the two types compared here, the type string serves as the prefix, and only sources that
   * start with the prefix followed by a backslash or slash and then Data are kept, in a new list.
   * Example with prefix P: P\Data\mail and P/Data are kept, and P\Config is dropped. Any other
   * type gets the same list back unchanged.
   */
  public ArrayList filterDominoPaths(ArrayList selectedSources, String type)
  {
    String prefix;
    if ("Lotus Domino".equals(type)) {
      prefix = "Lotus Domino";
    } else {
      if (!"Lotus Notes".equals(type))
        return selectedSources;
      prefix = "Lotus Notes";
    }
    ArrayList list = new ArrayList();
    for (int i = 0; i < selectedSources.size(); i++) {
      String path = (String)selectedSources.get(i);
      if ((path.startsWith(prefix + "\\" + "Data")) || 
        (path.startsWith(prefix + "/" + "Data")))
        list.add(path);
    }
    return list;
  }

  /**
   * Compares every scalar field of the two profiles, then the contact and backup-set lists. A size
   * mismatch returns false at once; otherwise the lists returned by the getters are sorted with
   * the same comparator and compared pairwise. The argument is cast to UserProfileXml.
   */
  public boolean equals(Object o) {
    UserProfileXml up = (UserProfileXml)o;
    boolean loginName = getLoginName().equals(up.getLoginName());
    boolean password = getPassword().equals(up.getPassword());
    boolean alias = getAlias().equals(up.getAlias());
    boolean language = getLanguage().equals(up.getLanguage());
    boolean type = getType().equals(up.getType());
    boolean timezone = getTimezone().equals(up.getTimezone());
    boolean backup = getBackupHost().equals(up.getBackupHost());
    boolean disabled = isDisabled().equals(up.isDisabled());
    boolean regDate = getRegistrationDate().equals(up.getRegistrationDate());
    boolean lastLogin = getLastLogin().equals(up.getLastLogin());
    boolean lastBackup = getLastBackup().equals(up.getLastBackup());
    boolean size = getDataSize() == up.getDataSize();
    boolean file = getDataFile() == up.getDataFile();
    boolean retainSize = getRetainSize() == up.getRetainSize();
    boolean retainFile = getRetainFile() == up.getRetainFile();
    boolean uploadSize = getTotalUploadSize() == up.getTotalUploadSize();
    boolean uploadFile = getTotalUploadFile() == up.getTotalUploadFile();
    boolean restoreSize = getTotalRestoreSize() == up.getTotalRestoreSize();
    boolean restoreFile = getTotalRestoreFile() == up.getTotalRestoreFile();
    boolean lastUploadSize = getLastUploadSize() == up.getLastUploadSize();
    boolean lastUploadFile = getLastUploadFile() == up.getLastUploadFile();
    boolean quota = getQuota() == up.getQuota();
    boolean upgrade = getUpgrade().equals(up.getUpgrade());
    boolean backupJob = getTotalBackupJob() == up.getTotalBackupJob();
    boolean inactiveReport = getLastInactiveReport() == up.getLastInactiveReport();
    boolean restoreJob = getTotalRestoreJob() == up.getTotalRestoreJob();
    boolean reminderReport = getLastBackupReminderReport() == up.getLastBackupReminderReport();

    boolean emailNotify = isEmailNotify().equals(up.isEmailNotify());

    boolean mssqlEnabled = hasMssql() == up.hasMssql();
    boolean msExchangeEnabled = hasMsExchange() == up.hasMsExchange();
    boolean oracleEnabled = hasOracle() == up.hasOracle();
    boolean lotusDominoEnabled = hasLotusDomino() == up.hasLotusDomino();
    boolean lotusNotesEnabled = hasLotusNotes() == up.hasLotusNotes();
    boolean mysqlEnabled = hasMysql() == up.hasMysql();
    boolean deltaBlockEnabled = hasDeltaBlock() == up.hasDeltaBlock();
    boolean deltaMergeEnabled = hasDeltaMerge() == up.hasDeltaMerge();
    boolean nasClientEnabled = isNasClientEnabled() == up.isNasClientEnabled();
    boolean shadowCopyEnabled = hasShadowCopy() == up.hasShadowCopy();
    boolean offlineBackupEnabled = hasOfflineBackup() == up.hasOfflineBackup();
    boolean logoutBackupEnabled = hasLogoutBackup() == up.hasLogoutBackup();
    boolean licenseType = getLicenseType() == up.getLicenseType();
    boolean exchangeMailboxEnabled = hasExchangeMailbox() == up.hasExchangeMailbox();
    boolean exchangeMailboxQuota = getExchangeMailboxQuota() == up.getExchangeMailboxQuota();
    boolean cdpTotalUncompressFileSize = getTotalUncompressFileSize() == up.getTotalUncompressFileSize();
    boolean cdpTotalRetainUncompress = getTotalRetainUncompress() == up.getTotalRetainUncompress();
    boolean cdpEnabled = hasCdp() == up.hasCdp();

    boolean winServer2008BareMetalEnabled = hasWinServer2008BareMetal() == up.hasWinServer2008BareMetal();

    boolean shadowProtectBareMetalEnabled = hasShadowProtectBareMetal() == up.hasShadowProtectBareMetal();

    // Stays true when either side has no hidden credential, so this field counts as equal unless
    // both credentials are present and differ.
    boolean hCredential = true;
    if ((getHiddenCredential() != null) && (up.getHiddenCredential() != null)) {
      hCredential = getHiddenCredential().equals(up.getHiddenCredential());
    }
    ArrayList contacts = getContacts();
    ArrayList cContacts = up.getContacts();
    if (contacts.size() != cContacts.size()) {
      return false;
    }
    // Sorting both sides with one comparator lets lists that hold the same elements in different
    // orders compare equal.
    Collections.sort(contacts, contactComparator);
    Collections.sort(cContacts, contactComparator);
    for (int ctc = 0; ctc < contacts.size(); ctc++) {
      Contact first = (Contact)contacts.get(ctc);
      Contact second = (Contact)cContacts.get(ctc);
      if (!first.equals(second)) {
        return false;
      }
    }
    ArrayList backupsets = up.getBackupSets();
    ArrayList sets = getBackupSets();
    if (backupsets.size() != sets.size()) {
      return false;
    }
    Collections.sort(backupsets, backupSetComparator);
    Collections.sort(sets, backupSetComparator);
    for (int i = 0; i < backupsets.size(); i++) {
      BackupSet bf = (BackupSet)backupsets.get(i);
      BackupSet bs = (BackupSet)sets.get(i);
      if (bf.equals(bs))
        continue;
      return false;
    }
    return (loginName) && (password) && (alias) && (language) && (type) && (timezone) && (backup) && (disabled) && (regDate) && (lastLogin) && (lastBackup) && (size) && 
      (file) && (retainSize) && (retainFile) && (uploadSize) && (uploadFile) && (restoreSize) && (restoreFile) && (lastUploadSize) && (lastUploadFile) && (quota) && (upgrade) && (backupJob) && (inactiveReport) && (restoreJob) && (reminderReport) && 

      (emailNotify) && 

      (mssqlEnabled) && (msExchangeEnabled) && (oracleEnabled) && (lotusDominoEnabled) && (lotusNotesEnabled) && (mysqlEnabled) && (deltaBlockEnabled) && (deltaMergeEnabled) && (nasClientEnabled) && (shadowCopyEnabled) && (offlineBackupEnabled) && (logoutBackupEnabled) && (licenseType) && (exchangeMailboxEnabled) && (exchangeMailboxQuota) && (cdpTotalUncompressFileSize) && (cdpTotalRetainUncompress) && (cdpEnabled) && 

      (winServer2008BareMetalEnabled) && 

      (shadowProtectBareMetalEnabled) && (hCredential);
  }

  /**
   * Returns a copy made by the copy constructor, with cloned contacts and backup sets and the same
   * server reference.
   */
  public Object clone()
  {
    return new UserProfileXml(this);
  }

  /**
   * Stores the tag that parseUser checks and saves the configuration at once, so the next load
   * skips the schedule-host conversion. A failed save propagates as IOException.
   */
  protected void markScheduleVersion(BackupConfig config) throws IOException {
    config.put("SET_VERSION_52_SCHEDULE_TAG", "Y");
    config.save();
  }

  // outside server mode only one backup set is kept, the primary one if there is one, else the first
  public void setBackupSets(ArrayList sets) {
    // Example outside server mode: [A, B primary, C] becomes [B], and [A, B] with no primary
    // becomes [A]. The given list itself is cleared and refilled. With a null server, in server
    // mode, or with at most one set, the list passes through unchanged.
    if ((this.server != null) && (!this.server.isServerMode()) && (sets != null) && (sets.size() > 1)) {
      BackupSet kept = null;
      for (int i = 0; i < sets.size(); i++) {
        BackupSet set = (BackupSet)sets.get(i);
        if (set.isPrimaryBackupSet()) {
          kept = set;
          break;
        }
        if (kept == null)
          kept = set;
      }
      sets.clear();
      sets.add(kept);
    }
    super.setBackupSets(sets);
  }

  /**
   * Splits each source on backslashes; when there is more than one part and the first part
   * contains @, it drops that part and its separator. Example: user@host\vm1\disk becomes
   * vm1\disk, while vm1\disk and a single-part path stay as they are.
   */
  protected void stripDomainPrefix(ArrayList selSources, String version, String domain)
  {
    for (int i = 0; (selSources != null) && (i < selSources.size()); i++) {
      String path = (String)selSources.get(i);
      String[] parts = StringUtil.split(path, "\\");
      if ((parts.length > 1) && (parts[0].indexOf("@") != -1)) {
        selSources.set(i, path.substring(parts[0].length() + 1));
      }
    }
  }

  /**
   * Looks through each source's backslash-separated parts for one matching the 8-4-4-4-12
   * hexadecimal GUID shape and replaces it in the path with its upper-case form. Example:
   * vms\0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d\disk becomes
   * vms\0A1B2C3D-4E5F-6A7B-8C9D-0E1F2A3B4C5D\disk.
   */
  public void uppercaseGuids(ArrayList selSources) {
    Pattern p = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
    if (p == null) return;
    for (int i = 0; (selSources != null) && (i < selSources.size()); i++) {
      String path = (String)selSources.get(i);
      String[] parts = StringUtil.split(path, "\\");
      for (int p2 = 0; p2 < parts.length; p2++) {
        String part = parts[p2];
        Matcher m = p.matcher(part);
        if (m.matches()) {
          // Removing and reinserting at the same index keeps the list order, and the break ends
          // the inner loop, so only the first matching part of each path is handled.
          String replaced = StringUtil.replace(path, part, part.toUpperCase());
          selSources.remove(i);
          selSources.add(i, replaced);
          break;
        }
      }
    }
  }
}
