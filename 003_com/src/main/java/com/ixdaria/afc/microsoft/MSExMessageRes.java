/*
 * Holds the message keys used by the Exchange exceptions, along with the START/END keys. Java runs
 * static initializers from top to bottom, so each key receives its value from nextId() in
 * declaration order, and moving a line changes the order of those calls.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.obc.ResourceMessages;

import java.util.Locale;

public class MSExMessageRes extends ResourceMessages
{
  public MSExMessageRes()
  {
  }
  
  public MSExMessageRes(Locale locale)
  {
  	super(locale);
  }
  
  /**
   * Returns the static array itself, which every instance shares.
   */
  public final Object[][] getContents()
  {
    return contents;
  }

  static public final String UNABLE_TO_LOAD_DLL 				= nextId();
  static public final String EXCHANGE_NOT_INSTALLED 		= nextId();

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
   * Declared after the keys, so it is initialized after them; the table holds no rows.
   */
  static private final Object[][] contents =
      {
      };
}
