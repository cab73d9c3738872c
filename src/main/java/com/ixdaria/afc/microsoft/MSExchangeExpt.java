/*
 * Checked exceptions of Exchange handling, rooted in MSExchangeExpt so one catch covers every
 * nested kind; only ExchangeNotInstalled has a no-argument default message, and only the two
 * library-loading kinds accept a cause, which the base folds into the text.
 */
package com.ixdaria.afc.microsoft;

public class MSExchangeExpt extends Exception
{
	public MSExchangeExpt()
	{
		super("Unspecified Exchange exception");
	}

	public MSExchangeExpt(String msg)
	{
		super(msg);
	}

	/**
	 * The cause's message is appended to msg; the cause itself is not kept.
	 */
	public MSExchangeExpt(String msg, Throwable t)
	{
		// A null t throws NullPointerException; a cause with no message appends "null".
		super(msg + " " + t.getMessage());
	}

	public static class UnableToLoadLibrary extends MSExchangeExpt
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

	public static class ExchangeFailLoadNativeDll extends MSExchangeExpt
	{
		public ExchangeFailLoadNativeDll(String msg)
		{
			super(msg);
		}

		public ExchangeFailLoadNativeDll(String msg, Throwable t)
		{
			super(msg, t);
		}
	}

	public static class ExchangeNotInstalled extends MSExchangeExpt
	{
		public ExchangeNotInstalled()
		{
			this("Microsoft Exchange Server cannot be found on this computer!");
		}

		public ExchangeNotInstalled(String msg)
		{
			super(msg);
		}
	}

	/**
	 * Like the two kinds after it, this takes only a message, with no cause form.
	 */
	public static class ExchangeVersionMismatch extends MSExchangeExpt
	{
		public ExchangeVersionMismatch(String msg)
		{
			super(msg);
		}
	}

	public static class ExchangeVersionNotSupportExpt extends MSExchangeExpt
	{
		public ExchangeVersionNotSupportExpt(String msg)
		{
			super(msg);
		}
	}
}
