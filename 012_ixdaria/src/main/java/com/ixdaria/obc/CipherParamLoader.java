/*
 * Builds a cipher around a given engine. The constructor resolves four javax.crypto parameter-spec
 * classes, caching each in a static field so later instances reuse it. It then sets fixed starting
 * values for mode, padding and offset, leaves the key null, and wraps the engine in a block-cipher
 * adapter.
 */
package com.ixdaria.obc;

public class CipherParamLoader extends BaseCipher
{
	private Class[] paramSpecClasses;

	private CipherEngine engine;

	private CipherAdapter adapter;

	private int mode;

	private int padding;

	private int offset;

	private CipherKey key;

	private boolean initialized;

	static Class rc2SpecClass;

	static Class rc5SpecClass;

	static Class ivSpecClass;

	static Class pbeSpecClass;

	protected CipherParamLoader(CipherEngine engine)
	{
		paramSpecClasses = (new Class[] { rc2SpecClass == null ? (rc2SpecClass = loadClassOrFail("javax.crypto.spec.RC2ParameterSpec")) : rc2SpecClass, rc5SpecClass == null ? (rc5SpecClass = loadClassOrFail("javax.crypto.spec.RC5ParameterSpec")) : rc5SpecClass, ivSpecClass == null ? (ivSpecClass = loadClassOrFail("javax.crypto.spec.IvParameterSpec")) : ivSpecClass,
								pbeSpecClass == null ? (pbeSpecClass = loadClassOrFail("javax.crypto.spec.PBEParameterSpec")) : pbeSpecClass });

		mode = 2;
		padding = 1;
		offset = 0;
		key = null;
		initialized = true;
		this.engine = engine;
		adapter = new BlockCipherAdapter(engine);
	}

	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError, so a missing class fails with an
	 * unchecked error that the constructor does not have to declare.
	 */
	static final Class loadClassOrFail(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException x)
		{
			throw new NoClassDefFoundError(x.getMessage());
		}
	}
}
