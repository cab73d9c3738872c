package com.ixdaria.obc;

/**
 * One entry of a combo box or list: the key the code stores (a delta type, a match type, a
 * weekday, a file path, an algorithm name), also given as its value and command, and the
 * description shown for it. Only the key is given when both are the same.
 */
public class CommandItem
  extends NamedValue
{
  public CommandItem(String key, String value)
  {
    super(key, value);
  }

  public CommandItem(String key)
  {
    super(key);
  }

  public final String getKey()
  {
    return getName();
  }

  public final String getCommand()
  {
    return getName();
  }

  public final String getValue()
  {
    return getName();
  }

  /**
   * Returns the first index whose key equals the string, or -1 for a null array, a null string or
   * no match.
   */
  public static final int indexOf(CommandItem[] items, String key)
  {
    return indexOfName(items, key);
  }

  public static final int indexOfKey(CommandItem[] items, String key)
  {
    return indexOfName(items, key);
  }

  public static final int indexOfCommand(CommandItem[] items, String command)
  {
    return indexOfName(items, command);
  }
}
