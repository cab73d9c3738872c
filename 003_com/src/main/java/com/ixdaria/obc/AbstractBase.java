/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.ixdaria.obc;

public abstract class AbstractBase { }
