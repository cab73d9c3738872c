package com.ixdaria.encryptedio;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a text of records, one a line, whose fields are separated by tabs. In a field a backslash
 * followed by one of the escape letters stands for the matching character (e.g. "\n" for a line
 * feed), and "\\" for a backslash. Empty lines and lines starting with a comment character are
 * skipped.
 */
public class TokenReader
{
	private final BufferedReader reader;

	private final String escapeLetters;

	private final String escapedChars;

	private final String commentChars;

	public TokenReader(BufferedReader reader, String escapeLetters, String escapedChars, String commentChars)
	{
		this.reader = reader;
		this.escapeLetters = escapeLetters;
		this.escapedChars = escapedChars;
		this.commentChars = commentChars;
	}

	/**
	 * The fields of the next record; null at the end of the text.
	 */
	public String[] readTokens() throws IOException
	{
		String line;
		do
		{
			line = reader.readLine();
			if (line == null)
			{
				return null;
			}
		}
		while (line.length() == 0 || commentChars.indexOf(line.charAt(0)) >= 0);

		ArrayList fields = new ArrayList();
		StringBuffer field = new StringBuffer();
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (c == '\t')
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else if (c == '\\' && i + 1 < line.length())
			{
				char next = line.charAt(++i);
				int at = escapeLetters.indexOf(next);
				field.append(at >= 0 ? escapedChars.charAt(at) : next);
			}
			else
			{
				field.append(c);
			}
		}
		fields.add(field.toString());
		return (String[]) fields.toArray(new String[fields.size()]);
	}

	public void close() throws IOException
	{
		reader.close();
	}
}
