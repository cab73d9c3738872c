package com.ixdaria.obc.ui;

import com.ixdaria.obc.AppInfo;

/**
 * The client's environment as the explorer trees ask for it (see AppInfo), such as the Windows
 * native helper, null on other systems.
 */
public class UIEnvironment extends AppInfo
{
}
