package com.ixdaria.obc;

/**
 * The string helpers of FileNames (com.ixdaria.afc.util.StringUtil) under the name most obc
 * classes use.
 */
public class StringUtil extends FileNames
{
}
