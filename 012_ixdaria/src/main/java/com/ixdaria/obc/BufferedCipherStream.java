/*
 * Wraps a processor and a digest engine; construction fills a digest-sized buffer with the digest
 * of the optional state bytes, or of empty input when state is null.
 */
package com.ixdaria.obc;

public class BufferedCipherStream implements Processor
{
	private byte[] buffer;

	private DigestEngine digest;

	private Processor processor;

	public BufferedCipherStream(Processor p)
	{
		this(p, new DefaultDigest(), null);
	}

	public BufferedCipherStream(Processor p, DigestEngine dig, byte[] state)
	{
		processor = p;
		digest = dig;
		buffer = new byte[dig.getDigestSize()];

		if (state != null)
			dig.update(state, 0, state.length);

		dig.doFinal(buffer, 0);

	}
}
