package com.ixdaria.obc;

/**
 *
 * definition of an entity
 *
 */
public abstract class AbstractEntity {
public AbstractEntity()
{
}

}
