package com.ixdaria.vmhost;

/**
 * A value with a total order, as index keys need.
 */
public interface Orderable extends Comparable
{
}
