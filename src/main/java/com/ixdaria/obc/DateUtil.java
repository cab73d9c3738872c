package com.ixdaria.obc;

/**
 * The date helpers of com.ixdaria.afc.util.DateFormatter under the name the obc classes use.
 */
public class DateUtil extends com.ixdaria.afc.util.DateFormatter
{
}
