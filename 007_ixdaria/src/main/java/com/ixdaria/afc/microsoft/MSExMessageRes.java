/*
 * Message resource bundle for this package whose 19 public keys are each assigned from nextSeq, in
 * declaration order, when the class is initialized. The contents table is empty, so this class
 * itself supplies no text for any key.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.vmbackup.MessageResourceBundle;

import java.util.Locale;

public class MSExMessageRes extends MessageResourceBundle
{

	public MSExMessageRes()
	{
		super();
	}

	/**
	 * The locale is handed to MessageResourceBundle.
	 */
	public MSExMessageRes(Locale locale)
	{
		super(locale);
	}

	/**
	 * Each key takes the next value from nextSeq, so moving or adding a declaration shifts the
	 * values of the keys after it.
	 */
	public static final String messageKey01 = nextSeq();

	public static final String messageKey02 = nextSeq();

	public static final String messageKey03 = nextSeq();

	public static final String messageKey04 = nextSeq();

	public static final String messageKey05 = nextSeq();

	public static final String messageKey06 = nextSeq();

	public static final String messageKey07 = nextSeq();

	public static final String messageKey08 = nextSeq();

	public static final String messageKey09 = nextSeq();

	public static final String messageKey10 = nextSeq();

	public static final String messageKey11 = nextSeq();

	public static final String messageKey12 = nextSeq();

	public static final String messageKey13 = nextSeq();

	public static final String messageKey14 = nextSeq();

	public static final String messageKey15 = nextSeq();
	
	public static final String messageKey16 = nextSeq();
	
	public static final String messageKey17 = nextSeq();
	
	public static final String messageKey18 = nextSeq();
	
	public static final String messageKey19 = nextSeq();

	/**
	 * Holds no entries; getContents returns this same empty table.
	 */
	private static final Object[][] contents =
	{

	};

	@Override
	public Object[][] getContents()
	{
		return contents;
	}
}
