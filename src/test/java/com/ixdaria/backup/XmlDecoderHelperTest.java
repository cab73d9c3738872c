/*
 * Parses small XML replies with XmlDecoderHelper and checks that tag names, attributes and
 * entity-decoded text come back, and that a reply with an unexpected root tag is rejected.
 */
package com.ixdaria.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XmlDecoderHelperTest
{
	private static ChecksumEntry firstOf(String xml) throws Exception
	{
		// The bytes are parsed as UTF-8, and the first child of the parsed document is its root
		// element, which the tests check by name.
		return XmlDecoderHelper.getFirstChild(XmlDecoderHelper.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	void readsTagsAttributesAndText() throws Exception
	{
		ChecksumEntry reply = firstOf("<REPLY><CONFIG copy-permission=\"N\"/><NAME>a &amp; b</NAME></REPLY>");

		XmlDecoderHelper.checkTagName(reply, "REPLY");
		// Children come in document order, CONFIG first and then NAME.
		java.util.Enumeration children = reply.getChildren();
		assertEquals("N", XmlDecoderHelper.getAttribute((ChecksumEntry) children.nextElement(), "copy-permission"));
		// The &amp; entity is decoded to a plain &.
		assertEquals("a & b", XmlDecoderHelper.getStringTag((ChecksumEntry) children.nextElement(), "NAME"));
	}

	@Test
	void errorReplyIsRefused() throws Exception
	{
		ChecksumEntry reply = firstOf("<Err>USER_NOT_EXIST</Err>");

		// An Err root fails the REPLY check with UnspecifiedException.
		assertThrows(UnspecifiedException.class, () -> XmlDecoderHelper.checkTagName(reply, "REPLY"));
	}
}
