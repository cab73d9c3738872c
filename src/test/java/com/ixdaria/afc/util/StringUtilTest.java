package com.ixdaria.afc.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilTest
{
	@Test
	void splitAndJoinTakeSeparatorsLiterally()
	{
		assertArrayEquals(new String[] { "host", "share", "dir" }, StringUtil.split("\\\\host\\share\\dir\\", "\\"));
		assertArrayEquals(new String[] { "a.b", "c" }, StringUtil.split("a.b||c", "|"));
		assertEquals(0, StringUtil.split(null, "-").length);
		assertEquals("a/b", StringUtil.join(new String[] { "a", "b", "c" }, "/", 2));
	}

	@Test
	void replaceAndTrim()
	{
		assertEquals("x.b.a", StringUtil.replace("a.b.a", "a", "x", 1));
		assertEquals("x.b.x", StringUtil.replace("a.b.a", "a", "x"));
		assertEquals("dir", StringUtil.trimTrailing("dir///", "/"));
		assertEquals("dir//", StringUtil.removeSuffix("dir///", "/"));
		assertEquals("a/b", StringUtil.normalize("a//b/", "/"));
		assertEquals("x", StringUtil.stripEnd(StringUtil.stripStart("''x''", '\''), '\''));
	}

	@Test
	void stringsRoundTripThroughBytesAndANullBufferOnlyCounts() throws Exception
	{
		int size = StringUtil.writeString("h\u00e9", "UTF8", null, 0, true);
		size = StringUtil.writeString("", "UTF8", null, size, true);
		byte[] buf = new byte[size];
		int idx = StringUtil.writeString("h\u00e9", "UTF8", buf, 0, true);
		assertEquals(size, StringUtil.writeString("", "UTF8", buf, idx, true));
		assertEquals(5, idx);

		StringBuffer out = new StringBuffer("old");
		idx = StringUtil.readString(buf, 0, true, "UTF8", out);
		assertEquals("h\u00e9", out.toString());
		assertEquals(size, StringUtil.readString(buf, idx, true, "UTF8", out));
		assertEquals("", out.toString());
	}

	@Test
	void hashOfARingBufferWrapsAtItsEnd()
	{
		byte[] ring = { 3, 4, 0, 1, 2 };
		byte[] plain = { 1, 2, 3, 4 };
		assertArrayEquals(StringUtil.hash(plain, 0, 4), StringUtil.hash(ring, 3, 4));
		assertTrue(StringUtil.needsEncoding("a&b") && !StringUtil.needsEncoding("ab"));
	}
}
