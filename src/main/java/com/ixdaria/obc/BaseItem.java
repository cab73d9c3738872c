package com.ixdaria.obc;

/**
 * Base of the list item models.
 */
public abstract class BaseItem {
}
