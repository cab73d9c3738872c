package com.ixdaria.obc;

/**
 * The dialogs, checks and job starts of SettingsStore under the name the screens of this package
 * call them.
 */
public class ActionHandler4 extends SettingsStore
{
}
