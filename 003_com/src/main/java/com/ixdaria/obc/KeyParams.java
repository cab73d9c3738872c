/*
 * Interface extending KeyHolder that exposes six BigInteger key components (two primes, two
 * exponents, a coefficient and the modulus) and fixes a serialVersionUID constant.
 */
package com.ixdaria.obc;

import java.math.BigInteger;

public interface KeyParams
	extends KeyHolder
{

	public abstract BigInteger getPrimeP();

	public abstract BigInteger getPrimeQ();

	public abstract BigInteger getExponentDP();

	public abstract BigInteger getExponentDQ();

	public abstract BigInteger getCoefficient();

	public abstract BigInteger getModulus();

	public static final long serialVersionUID = 6034044314589513430L;
}
