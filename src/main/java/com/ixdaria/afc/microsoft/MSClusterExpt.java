/*
 * Checked exceptions of cluster handling; the two nested kinds extend MSClusterExpt, so catching
 * it covers both, and neither has a no-argument default message.
 */
package com.ixdaria.afc.microsoft;

public class MSClusterExpt extends Exception
{
	public MSClusterExpt()
	{
		super("Unspecified cluster exception");
	}

	public MSClusterExpt(String msg)
	{
		super(msg);
	}

	/**
	 * The cause's message is appended to msg; the cause itself is not kept.
	 */
	public MSClusterExpt(String msg, Throwable t)
	{
		super(msg + " " + t.getMessage());
	}

	public static class UnableToLoadLibrary extends MSClusterExpt
	{
		public UnableToLoadLibrary(String msg)
		{
			super(msg);
		}

		public UnableToLoadLibrary(String msg, Throwable t)
		{
			super(msg, t);
		}
	}

	/**
	 * Takes only a plain message, with no cause form.
	 */
	public static class ClusterNotFoundException extends MSClusterExpt
	{
		public ClusterNotFoundException(String msg)
		{
			super(msg);
		}
	}
}
