package com.ixdaria.obc.core.bset.rpc;

import java.util.Properties;

/**
 * The settings of a backup set sent with its start-of-backup log request, by name.
 */
public class BackupSetting extends Properties
{
}
