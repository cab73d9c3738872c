/*
 * Empty abstract class with no fields or methods, so subclasses inherit nothing from it.
 */
package com.ixdaria.obc;

public abstract class AbstractPanelBase {}
