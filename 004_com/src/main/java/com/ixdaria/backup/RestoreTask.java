/*
 * A GuiRestorer that can run as a Runnable: run calls doWork and discards any exception, and
 * doWork as declared here does nothing, so subclasses can override it. The class loads two labels
 * from ObcConfig resources and holds two comparators created with this task.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.ObcRes;

import java.util.Comparator;

public class RestoreTask extends GuiRestorer implements Runnable
{
  protected final static ObcRes resources = ObcConfig.getRes();
  protected final String restoreFullLabel = resources.getString("RESTORE_FULL_FILE");
  protected final String restoreDeltaLabel = resources.getString("RESTORE_DELTA_FILE");

  protected Comparator nameComparator = new LongStringComparator(this);
  protected Comparator sizeComparator = new BackupVersionComparator(this);

  public RestoreTask(ObcConfig obcConfig, String username, String password, BackupSetInfo bsInfo,
                     JobListener listener)
  {
    super(obcConfig, username, password, bsInfo, listener);
    
  }

  public final String getLabel()
  {
    return null;
  }

  public void run()
  {
    try
    {
      doWork();
    }
    catch (Exception e)
    {}
  }

  public void doWork() throws ObcException
  {}
}
