package com.ixdaria.obc;

/**
 * The date helpers and log prefixes of com.ixdaria.afc.util.LogUtil under the name the obc classes use.
 */
public class DateUtil extends com.ixdaria.afc.util.LogUtil
{
}
