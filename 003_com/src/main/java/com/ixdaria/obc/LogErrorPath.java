package com.ixdaria.obc;

/**
 * Log error item whose name starts with the base path of the backup context.
 */
public class LogErrorPath
  extends LogErrorItem
{

    // constructor
    public LogErrorPath(String sModule, String sFPMIT, String sType, String sSection, String sItem, BackupContext context)
    {
        super(sModule, sFPMIT, sType, sSection, sItem, context);
    }

    // return error item name: base path, "LogError." with the log suffix, then the item name
    public final String getLogErrorName()
    {
        // No separator is added between the parts, so the base path must already end with one for
        // the name to fall under it.
        return new StringBuffer().append(context.getInstance().getBasePath()).append(new StringBuffer().append("LogError.").append(ClientInfo.logSuffix).toString()).append(getItemName()).toString();
    }
}
