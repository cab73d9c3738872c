package com.ixdaria.obc;

/**
 *
 * definition of an setting
 *
 */
public abstract class AbstractSetting {
/**
 * AbstractSetting constructor.
 */
public AbstractSetting() {
  super();
}
}
