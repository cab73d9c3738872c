/*
 * Gives read access to six BigInteger values by name and extends Parameterized; each implementer
 * supplies the values.
 */
package com.ixdaria.backup;

import java.math.BigInteger;

/**
 * <p>Parameters held as big integers.</p>
 */
public interface BigIntParams extends Parameterized
{
    public static final long VERSION_ID = 6034044314589513430L;

    public BigInteger getParamX();

    public BigInteger getParamY();

    public BigInteger getParamZ();

    public BigInteger getParamP();

    public BigInteger getParamD();

    public BigInteger getParamA();
}
