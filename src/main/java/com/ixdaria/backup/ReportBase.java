package com.ixdaria.backup;

/**
 * A step of the console configuration utility (ConfigMenu, ConfigReport); each outcome of a step
 * is one of its ReportResult fields, and a NodePair leads an outcome to the next step.
 */
public abstract class ReportBase
{
}
