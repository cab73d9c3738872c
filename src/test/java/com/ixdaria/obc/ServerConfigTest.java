/*
 * Encodes a discovery reply with BaseRequest and parses its bytes with ServerConfig. The reply
 * counts as valid only when its REQ_ID equals the request id the client passes in.
 */
package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ServerConfigTest
{
	@Test
	void aDiscoveryReplyCountsOnlyForItsOwnRequest()
	{
		BaseRequest reply = new BaseRequest();
		reply.putField("VENDOR", "Ixdaria");
		reply.putField("REQ_ID", "42");
		// The numbered HTTP_ADDRESS fields come back from getHttpAddresses as one list in index
		// order.
		reply.putField("HTTP_ADDRESS0", "backup-a.example");
		reply.putField("HTTP_ADDRESS1", "backup-b.example");
		reply.putField("HTTP_PORT", "8080");
		reply.putField("PRODUCT", "OBS");
		byte[] bytes = reply.encode();

		ServerConfig config = new ServerConfig(bytes, "42");
		assertTrue(config.isValid());
		assertEquals(Arrays.asList("backup-a.example", "backup-b.example"), config.getHttpAddresses());
		assertEquals("8080", config.getHttpPort());
		assertEquals("OBS", config.getProduct());

		// The same bytes checked against request id 43, while REQ_ID is 42, are not valid.
		assertFalse(new ServerConfig(bytes, "43").isValid());
	}
}
