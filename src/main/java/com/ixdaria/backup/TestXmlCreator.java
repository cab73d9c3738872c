package com.ixdaria.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the test configuration the upload tool (UploadTestData) reads: the server's protocol and
 * host (its init element) and, for each account, the login, password, backup set and the folder
 * whose "block" folder holds the blocks to upload (an account element), as CreateTestBlock writes
 * them.
 */
public class TestXmlCreator
{
	/**
	 * @param args XML_FILE PROTOCOL HOSTNAME, then LOGIN PASSWORD BACKUP_SET_ID BLOCK_DIR for each
	 * account
	 */
	public void create(String[] args) throws Exception
	{
		if (args.length < 7 || (args.length - 3) % 4 != 0)
		{
			System.err.println("Usage: java CreateTestXML [XML_FILE] [PROTOCOL] [HOSTNAME] [LOGIN] [PASSWORD] [BACKUP_SET_ID] [BLOCK_DIR] ...");
			return;
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(new File(args[0])), StandardCharsets.UTF_8);
		try
		{
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<test>\n");
			out.write("<init protocol=\"" + escape(args[1]) + "\" hostname=\"" + escape(args[2]) + "\"/>\n");
			for (int i = 3; i < args.length; i += 4)
			{
				out.write("<account login=\"" + escape(args[i]) + "\" password=\"" + escape(args[i + 1]) + "\" bsetid=\"" + escape(args[i + 2])
					+ "\" src=\"" + escape(new File(args[i + 3]).getAbsolutePath()) + "\"/>\n");
			}
			out.write("</test>\n");
		}
		finally
		{
			out.close();
		}
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
