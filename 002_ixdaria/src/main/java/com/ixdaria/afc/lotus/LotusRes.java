/*
 * Declares six message keys, assigned from nextSeq() in declaration order during class
 * initialization, so seqKey1 takes the first result; both constructors only delegate to
 * LocaleUtil.
 */
package com.ixdaria.afc.lotus;

import com.ixdaria.backup.LocaleUtil;

import java.util.Locale;

public class LotusRes extends LocaleUtil
{
	public static final String seqKey1 = LotusRes.nextSeq();

	public static final String seqKey2 = LotusRes.nextSeq();

	public static final String seqKey3 = LotusRes.nextSeq();

	public static final String seqKey4 = LotusRes.nextSeq();

	public static final String seqKey5 = LotusRes.nextSeq();

	public static final String seqKey6 = LotusRes.nextSeq();

	public LotusRes()
	{
		super();
	}

	public LotusRes(Locale locale)
	{
		super(locale);
	}
}
