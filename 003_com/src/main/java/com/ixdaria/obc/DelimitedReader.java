package com.ixdaria.obc;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Groups the tokenizer's tokens into records, one record per source line.
 */
public class DelimitedReader
{
	/**
	 * The first token of the next line is read ahead to detect the line change. It is held here
	 * and becomes column 0 of the next record.
	 */
	private DelimitedTokenizer tokenizer;
	private String currentToken;
	private int currentIndex;
	private int lastIndex = -1;

	/**
	 * Construct a delimited reader with the specified reader object
	 * @param in  The reader object
	 * @param delimiters  The char(s) that denotes the delimiter
	 * @param enclosers  The char(s) that denotes the enclosing char of the column
	 * @param harmoniusChars  The char(s) that denotes the chars that will not effect the format of the column.
	 *       For example, suppose that the data is "&quot;AB&quot;CD", originally you may want to get a column
	 *       value "ABCD" from a delimited line "&quot;AB&quot;CD,", with this argument,
	 *       when you scan the data and find a char in the set of harmonious chars,
	 *       then you must always not process the line as if there is an invalid data, and this char must appear
	 *       in the result column value.
	 */
	public DelimitedReader(Reader in, String delimiters, String enclosers, String harmoniusChars)
	{
		this.tokenizer = new DelimitedTokenizer(in);
		this.setDelimiters(delimiters, enclosers);
		this.setEscapeChars(harmoniusChars);
	}

	public final String[] readRecord() throws IOException
	{
		// This local shadows the field. It tracks the line of the record being built.
		int lastIndex = -1;
		Vector record = new Vector();

		if (this.currentToken != null)
		{
			record.add(this.currentToken);
			lastIndex = this.currentIndex;
		}

		while ( (this.currentToken = this.tokenizer.nextToken()) != null)
		{
			// A token from a different line ends the record, and that token stays in currentToken.
			if (lastIndex != -1 && this.tokenizer.getLineIndex() != lastIndex)
			{
				break;
			}

			record.add(this.currentToken);
			lastIndex = this.tokenizer.getLineIndex();
		}

		// Null means the tokenizer is exhausted and no token is held over.
		if (record.size() == 0)
		{
			return null;
		}
		else
		{
			this.lastIndex = lastIndex;
			// This is the line of the held-over token, which readRecord compares against on the
			// next call.
			this.currentIndex = this.tokenizer.getLineIndex();
			String[] columns = new String[record.size()];

			return (String[]) record.toArray(columns);
		}
	}

	public final void setDelimiters(String delimiters, String enclosers)
	{
		this.tokenizer.setDelimiters(delimiters, enclosers);
	}

	public final void setEscapeChars(String harmoniusChars)
	{
		this.tokenizer.setEscapeChars(harmoniusChars);
	}

	public final void close() throws IOException
	{
		if (this.tokenizer != null)
		{
			this.tokenizer.close();
		}
	}

} // end of class DelimitedReader
