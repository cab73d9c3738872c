/*
 * Generates an XML test file of account entries from command-line-style arguments.
 * configureAndWrite copies the arguments into fields and then calls writeAll. writeAll opens a
 * UTF-8 writer over the target file, writes a <test> header, an <init> element with the hostname,
 * one <account> line per login and set index, and the closing </test>, then flushes and closes.
 * The write steps read the fields directly, so they only produce meaningful output after
 * configureAndWrite has set them.
 */
package com.ixdaria.obc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

public class AccountXmlWriter
{
	private File file;                      // xml file containing all accounts
	
	private Writer writer;
	
	private String hostname;
	private String login;
	private String password;
	private int accountsPerLogin;           // number of accounts to be generated per login
	private String source;
	private int loginCount;                 // number of logins to generate accounts for
	
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	private ArrayList entries = new ArrayList(5);
	
	/**
	 * Protected, so instances come only from subclasses or this package.
	 */
	protected AccountXmlWriter()
	{
		
	}
	
	private final void openWriter() throws IOException
	{
		// getParentFile returns null for a bare file name, so directory creation is skipped in
		// that case.
		File dir = file.getParentFile();
		if (dir != null)
		{
			if (!dir.exists())
			{
				dir.mkdirs();
			}
		}
		if (!file.exists())
		{
			file.createNewFile();
		}
		
		// Opening the stream this way replaces any existing content of the file.
		FileOutputStream fos = new FileOutputStream(file.getPath());
		try
		{
			writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private final synchronized void writeTestHeader() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append("<test>");
		
		writer.write(sb.toString());
		writer.write(LINE_SEPARATOR);
		writer.flush();
	}
	
	private final synchronized void writeInitElement() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<init protocol=").append("\"").append("http").append("\"");
		sb.append(" hostname=").append("\"").append(hostname).append("\"");
		sb.append("/>");
		
		writer.write(sb.toString());
		writer.write(LINE_SEPARATOR);
		writer.flush();
	}
	
	private final synchronized void writeAccounts() throws IOException
	{
		// Writes loginCount × accountsPerLogin lines; a zero or negative count in either loop
		// yields no account lines.
		for (int i = 0; i < loginCount; i++)
		{
			for (int j = 0; j < accountsPerLogin; j++)
			{
				StringBuffer sb = new StringBuffer();
				// The first login keeps the bare name and later ones get their index appended,
				// e.g. login "user" with loginCount 3 gives user, user1, user2.
				sb.append("<account ").append("login").append("=").append("\"").append(login).append(i == 0 ? "" : Integer.toString(i)).append("\"").append(" ");
				sb.append("password").append("=").append("\"").append(password).append("\"").append(" ");
				// bsetid is the per-login index j left-padded to 13 digits, e.g. j = 7 gives
				// "0000000000007".
				sb.append("bsetid").append("=").append("\"").append(padWithZeros(String.valueOf(j))).append("\"").append(" "); 
				sb.append("src").append("=").append("\"").append(source).append("\"");
				sb.append("/>");
			
				writer.write(sb.toString());
				writer.write(LINE_SEPARATOR);
				writer.flush();
			}
		}
	}
	
	private final synchronized void writeTestFooter() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		sb.append("</test>");
		
		// No line separator follows the footer; closeWriter's flush pushes it to the file.
		writer.write(sb.toString());
	}
	
	private final void closeWriter() throws IOException
	{
		writer.flush();
		writer.close();
	}
	
	private final void writeAll() throws IOException
	{
		openWriter();
		writeTestHeader();
		writeInitElement();
		writeAccounts();
		writeTestFooter();
		closeWriter();
	}
	
	/**
	 * Strings of 13 or more characters come back unchanged, since the loop then runs zero times.
	 */
	private final String padWithZeros(String order)
	{
		String padding = ""; // left-pad with zeros to 13 characters
		for (int i = 0; i < 13 - order.length(); i++)
		{
			padding += "0";
		}
		return padding + order;
	}
	
	public final void configureAndWrite(String args[]) throws IOException
	{
		// Requires at least six elements: hostname, login, password, source, accounts per login,
		// output path.
		hostname = args[0];
		login = args[1];
		password = args[2];
		source = args[3];
		// A non-numeric count throws NumberFormatException here, before any file is created.
		accountsPerLogin = (Integer.valueOf(args[4])).intValue();
		file = new File(args[5]);
		// The seventh argument is optional and defaults to a single login.
		loginCount = args.length > 6 ? (Integer.valueOf(args[6])).intValue() : 1;

		writeAll();
	}
}
