package com.ixdaria.backup;

import java.io.PrintWriter;
import java.io.Writer;

/**
 *  Writes comma-delimited fields to a Writer, one field at a time.
 *  Fields that contain commas, double quotes or line breaks are quoted.
 */
@SuppressWarnings("unused")
public class CsvWriter
{
    protected PrintWriter out;
    protected boolean firstField = true;
    protected char commentChar = '#';

   /** Uses the writer directly if it is a PrintWriter,
    *  otherwise wraps it in a PrintWriter.
    */

    public CsvWriter(Writer writer) {
	// A PrintWriter never throws IOException, so write errors are only visible through
	// out.checkError().
	if (writer instanceof PrintWriter)
	    out = (PrintWriter)writer;
	else
	    out = new PrintWriter(writer);
    }

    /** Finishes the current line of output by emitting a
     *  line separator. The next field starts a new line.
     */

    public final void newLine() {
	out.println();
	firstField = true;
    }

    /** Writes one field, preceded by a comma unless it is the
     *  first field of the line, and quoted when needed.
     *  A null field is written as an empty one.
     */

    public final void writeField(String field) {
	if (field == null)
	    field = "";
	boolean quotingNeeded = false;
	if (field.length() > 0) {
	    char firstChar = field.charAt(0);

	    // A first field that does not start with a letter or digit is quoted.
	    if (firstField)
		if ( ! ((firstChar >= '0' && firstChar <= '9') ||
			(firstChar >= 'A' && firstChar <= 'Z') ||
			(firstChar >= 'a' && firstChar <= 'z')))
		    quotingNeeded = true;

	    // A leading space, form feed or tab requires quoting
	    if ((firstChar == ' ' ||
		 firstChar == '\f' ||
		 firstChar == '\t'))
	    {
		quotingNeeded = true;
	    }

	    for(int i=0; i<field.length(); i++) {
		char currentChar = field.charAt(i);
		if (currentChar == '"' ||
		    currentChar == ',' ||
		    currentChar == '\n' ||
		    currentChar == '\r')
		{
		    quotingNeeded = true;
		}
	    }

	    // A trailing space, form feed or tab requires quoting
	    char lastChar = field.charAt(field.length() - 1);
	    if ((lastChar == ' ' ||
		 lastChar == '\f' ||
		 lastChar == '\t'))
	    {
		quotingNeeded = true;
	    }
	} else {
	    // An empty first field is quoted so that the line
	    // is not read as a blank line.
	    if (firstField)
		quotingNeeded = true;
	}

	// A comma goes before every field except the first one on the line.
	if (firstField)
	    firstField = false;
	else
	    out.print(",");

	if (quotingNeeded)
	    out.print(quoteValue(field));
	else
	    out.print(field);
    }

    /** Encloses the supplied string in double quotes and
     *  escapes line feeds, carriage returns, double quotes
     *  and backslashes with a backslash.
     */

    private static final String quoteValue(String value) {
	// The count starts at 2 for the enclosing quotes, and each escaped character adds one more.
	// For example, a"b needs 3 + 3 = 6 characters: "a\"b".
	int extraSlashes = 2;
	for(int i=0; i<value.length(); i++) {
	    switch(value.charAt(i)) {
	    case '\n' :
	    case '\r' :
	    case '"'  :
	    case '\\' :
		// This falls through to default's break, which has no further effect.
		extraSlashes++;
	    default   :
		break;
	    }
	}
	StringBuffer buffer = new StringBuffer(value.length() + extraSlashes);
	buffer.append('"');
	for(int i=0; i<value.length(); i++) {
	    char c = value.charAt(i);
	    switch (c) {
            // Quotes are escaped with a backslash rather than doubled, so a reader of this output
            // must use the same convention.
            case '\n' : buffer.append("\\n");  break;
            case '\r' : buffer.append("\\r");  break;
            case '"'  : buffer.append("\\\""); break;
            case '\\' : buffer.append("\\\\"); break;
            default   : buffer.append(c);
	    }
	}
	buffer.append('"');
	return(buffer.toString());
    }

    /** Closes the underlying writer.
     */

    public final void close() {
	// This closes the writer passed to the constructor as well.
	if (out != null)
	    out.close();
    }
}
