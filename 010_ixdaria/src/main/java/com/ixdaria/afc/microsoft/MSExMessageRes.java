/*
 * Resource bundle class exposing nineteen message key constants and an empty contents table. Each
 * key takes its value from nextSeq as the static fields initialize. Java runs those initializers
 * in declaration order, so inserting or reordering keys changes the values the later keys receive.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.obc.ResourceBundleBase;

import java.util.Locale;

public class MSExMessageRes extends ResourceBundleBase {
public static final String messageKey1 = nextSeq();
public static final String messageKey2 = nextSeq();
public static final String messageKey3 = nextSeq();
public static final String messageKey4 = nextSeq();
public static final String messageKey5 = nextSeq();
public static final String messageKey6 = nextSeq();
public static final String messageKey7 = nextSeq();
public static final String messageKey8 = nextSeq();
public static final String messageKey9 = nextSeq();
public static final String messageKey10 = nextSeq();
public static final String messageKey11 = nextSeq();
public static final String messageKey12 = nextSeq();
public static final String messageKey13 = nextSeq();
public static final String messageKey14 = nextSeq();
public static final String messageKey15 = nextSeq();
public static final String messageKey16= nextSeq();
public static final String messageKey17 = nextSeq();
public static final String messageKey18 = nextSeq();
public static final String messageKey19 = nextSeq();

	/**
	 * Constructor
	 */
	public MSExMessageRes() 
	{ super(); }

	/**
	 * Constructor
	 */
	public MSExMessageRes(Locale locale)
	{
		super(locale);
	}
	/**
	 * @return Object[][] contents (always empty)
	 */
   @Override
   public Object[][] getContents()
   { 
       return emptyContents; 
   }

	/**
	 * Shared zero-row array returned by every getContents call, whichever locale the bundle was
	 * built with.
	 */
	private static final Object[][] emptyContents = new Object[][]{};
}
