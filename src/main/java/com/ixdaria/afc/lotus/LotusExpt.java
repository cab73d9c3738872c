/*
 * Checked exceptions for Lotus Notes and Domino failures: LotusExpt is the common base, so one
 * catch takes them all, and each nested subclass names one condition. Subclasses with a
 * no-argument constructor pass a fixed English message to their own String constructor, and every
 * (msg, t) form goes through the base, which folds the cause into the text.
 */
package com.ixdaria.afc.lotus;

public class LotusExpt extends Exception
{
	public LotusExpt()
	{
		super("Unspecified Lotus exception");
	}

	public LotusExpt(String msg)
	{
		super(msg);
	}

	/**
	 * The cause's message is appended to msg; the cause itself is not kept.
	 */
	public LotusExpt(String msg, Throwable t)
	{
		// A null t throws NullPointerException here; a cause without a message adds the text
		// "null", so "Open failed" with such a cause gives "Open failed null".
		super(msg + " " + t.getMessage());
	}

	public static class DominoNotInstalled extends LotusExpt
	{
		public DominoNotInstalled()
		{
			this("Lotus Domino cannot be found on this computer!");
		}

		public DominoNotInstalled(String msg)
		{
			super(msg);
		}

		public DominoNotInstalled(String msg, Throwable t)
		{
			super(msg, t);
		}
	}

	/**
	 * Unlike its siblings it has no no-argument default, since the path must be given.
	 */
	public static class InvalidNotesIni extends LotusExpt
	{
		/**
		 * The path of the rejected notes.ini is the message.
		 */
		public InvalidNotesIni(String notesIniPath)
		{
			super(notesIniPath);
		}

		public InvalidNotesIni(String msg, Throwable t)
		{
			super(msg, t);
		}
	}

	public static class InvalidVM extends LotusExpt
	{
		public InvalidVM()
		{
			this("This Lotus installation needs a 32-bit Java VM");
		}

		public InvalidVM(String msg)
		{
			super(msg);
		}

		public InvalidVM(String msg, Throwable t)
		{
			super(msg, t);
		}
	}

	public static class InvalidVM_64 extends LotusExpt
	{
		public InvalidVM_64()
		{
			this("This Lotus installation needs a 64-bit Java VM");
		}

		public InvalidVM_64(String msg)
		{
			super(msg);
		}

		public InvalidVM_64(String msg, Throwable t)
		{
			super(msg, t);
		}
	}

	public static class NotesNotInstalled extends LotusExpt
	{
		public NotesNotInstalled()
		{
			this("Lotus Notes cannot be found on this computer!");
		}

		public NotesNotInstalled(String msg)
		{
			super(msg);
		}

		public NotesNotInstalled(String msg, Throwable t)
		{
			super(msg, t);
		}
	}

	public static class ResetEnv extends LotusExpt
	{
		public ResetEnv()
		{
			this("The Lotus environment has changed; please restart the application");
		}

		public ResetEnv(String msg)
		{
			super(msg);
		}

		public ResetEnv(String msg, Throwable t)
		{
			super(msg, t);
		}
	}
}
