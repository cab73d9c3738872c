/*
 * Subclass of BasePanel3 that declares no members of its own.
 */
package com.ixdaria.obc;

public class BaseRecordDefaults
  extends BasePanel3
{
}
