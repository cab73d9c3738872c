package com.ixdaria.encryptedio;

/**
 * The roll-forward state a Lotus Domino backup task keeps; the task only creates it.
 */
public class RollForwardData
{
}
