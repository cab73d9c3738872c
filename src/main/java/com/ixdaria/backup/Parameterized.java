package com.ixdaria.backup;

/**
 * A set of parameters, such as the big integers of BigIntParams.
 */
public interface Parameterized
{
}
