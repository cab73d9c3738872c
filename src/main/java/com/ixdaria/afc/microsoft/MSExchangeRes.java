/*
 * Supplies the English templates of the Exchange backup progress messages as a key-to-text table
 * that the ResourceMessages base looks up, with {0} filled in for each message. The keys are
 * generated by nextId in declaration order, and the leading spaces of each template indent it by
 * its level in the backup tree, so a log shows server, service, storage group, database and file
 * nested under one another.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.obc.ResourceMessages;

import java.util.Locale;

/**
 * Messages of the Exchange backup progress that MSExchangeBackupEvent sends to its listeners.
 * {0} is the name of the item being backed up.
 */
public class MSExchangeRes extends ResourceMessages
{
  public MSExchangeRes()
  {
  }

  public MSExchangeRes(Locale locale)
  {
  	super(locale);
  }

  public final Object[][] getContents()
  {
    return contents;
  }

  /**
   * Keys come from nextId as the static fields initialize in textual order, so contents must stay
   * below them.
   */
  static public final String START_BACKUP								= nextId();
  static public final String END_BACKUP									= nextId();
  static public final String START_BACKUP_SERVER				= nextId();
  static public final String END_BACKUP_SERVER					= nextId();
  static public final String START_BACKUP_SERVICE				= nextId();
  static public final String END_BACKUP_SERVICE					= nextId();
  static public final String START_BACKUP_STORAGE_GROUP	   	= nextId();
  static public final String END_BACKUP_STORAGE_GROUP	   		= nextId();
  static public final String START_BACKUP_DATABASE				= nextId();
  static public final String END_BACKUP_DATABASE				= nextId();
  static public final String START_BACKUP_FILE					= nextId();
  static public final String END_BACKUP_FILE					= nextId();
  static public final String START_BACKUP_LOG					= nextId();
  static public final String END_BACKUP_LOG						= nextId();
  static public final String START_TRUNCATE_LOG					= nextId();
  static public final String REMOVE_LOG_FILE					= nextId();
  static public final String END_TRUNCATE_LOG					= nextId();

  /**
   * Pairs each key with its template; the start and end of log backup share the database indent,
   * while log truncation sits at the server level and each removed file one step deeper.
   */
  static private final Object[][] contents =
      {
        {START_BACKUP, "[Start] Backing up \"{0}\"..."},
        {END_BACKUP, "[End] Backing up \"{0}\""},
        {START_BACKUP_SERVER, "  [Start] Server - \"{0}\""},
        {END_BACKUP_SERVER, "  [End] Server - \"{0}\""},
        {START_BACKUP_SERVICE, "    [Start] Service - \"{0}\""},
        {END_BACKUP_SERVICE, "    [End] Service - \"{0}\""},
        {START_BACKUP_STORAGE_GROUP, "      [Start] Storage Group - \"{0}\""},
        {END_BACKUP_STORAGE_GROUP, "      [End] Storage Group - \"{0}\""},
        {START_BACKUP_DATABASE, "        [Start] Database - \"{0}\""},
        {END_BACKUP_DATABASE, "        [End] Database - \"{0}\""},
        {START_BACKUP_FILE, "          [Start] File - \"{0}\""},
        {END_BACKUP_FILE, "          [End] File - \"{0}\""},
        {START_BACKUP_LOG, "        [Start] Log files - \"{0}\""},
        {END_BACKUP_LOG, "        [End] Log files - \"{0}\""},
        {START_TRUNCATE_LOG, "  [Start] Truncating log files of \"{0}\""},
        {REMOVE_LOG_FILE, "    Removing log file \"{0}\""},
        {END_TRUNCATE_LOG, "  [End] Truncating log files of \"{0}\""},
      };
}
