package com.ixdaria.obc;

/**
 * The base LicenseFlags names for ObcBase.
 */
public class SystemInfoBase extends ObcBase
{
}
