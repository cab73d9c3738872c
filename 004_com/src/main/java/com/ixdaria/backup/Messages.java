package com.ixdaria.backup;

/**
 * Shared lookup for the {@code ObcUIRes} resources.
 */
public class Messages extends LocaleUtil
{
  /**
   * Created once when the class loads and shared by every caller.
   */
  public static final LocaleUtil UI = new LocaleUtil("ObcUIRes");
}
