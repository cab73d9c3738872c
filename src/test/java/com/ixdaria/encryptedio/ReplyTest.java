package com.ixdaria.encryptedio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ReplyTest {

	private static Reply reply(String xml) {
		return Reply.parseReply(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** A server reply reads as OK, or as an error carrying its reason, however it is laid out. */
	@Test
	void serverRepliesParse() {
		assertTrue(reply("<Reply><OK/></Reply>") instanceof OkReply);
		Reply r = reply("<Reply>\n  <ERROR>\n    <REASON>Quota exceeded</REASON>\n  </ERROR>\n</Reply>");
		assertTrue(r instanceof ErrorReply);
		assertEquals("Quota exceeded", r.toString());
		assertEquals("[Reply.parse] Unknown error", reply("<Other/>").toString());
		assertEquals("[Reply.parse] Unknown error", reply("not xml").toString());

		assertEquals("gone", Reply.parseErrorReason("<ROOT><ERROR><REASON>gone</REASON></ERROR></ROOT>"));
		assertEquals("", Reply.parseErrorReason("<ROOT><OK/></ROOT>"));
	}

	/** Attributes read back as given and missing ones as null; a wrong tag is refused. */
	@Test
	void elementsAndChecks() throws Exception {
		XmlElement f = XmlParser.getFirstChild(XmlParser.parse(new StringReader("<F N='a&amp;b' S=''>x<G/>y</F>")));
		assertEquals("a&b", f.getField("N"));
		assertEquals("", f.getAttribute("S"));
		assertNull(f.getAttribute("DJOB"));
		assertEquals("xy", f.getText());
		assertNull(f.getChildText("H"));
		assertThrows(BackupException.class, () -> XmlParser.checkTag(f, "S"));
	}
}
