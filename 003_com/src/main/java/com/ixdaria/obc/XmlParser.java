package com.ixdaria.obc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;

/**
 * A small hand-written XML reader that builds an XmlElement tree under a type-0 root node. Parse
 * state lives in instance fields, so each static entry point uses a new parser.
 */
public class XmlParser
{
    private Reader reader;

    private char currentChar;

    private String closingTagName;

    private XmlElement rootNode;

    private XmlElement currentNode;

    private Stack openNodes;

    /**
     * One shared instance. parseDocument tells a normal end of input from other errors by
     * comparing identity with this object, so nextChar must throw exactly this instance.
     */
    private static final UnspecifiedException eofException =
        new UnspecifiedException("unexpected end of document");

    /**
     * Keys keep the leading '&' and drop the ';', matching what readCharacterReference collects.
     * For example, "&lt;" is looked up as "&lt".
     */
    private static Hashtable entities = new Hashtable();

    static
    {
        entities.put("&quot", "\"");
        entities.put("&apos", "'");
        entities.put("&lt", "<");
        entities.put("&gt", ">");
        entities.put("&amp", "&");
    }

    public static final ConfigSource parseInputStream(InputStream is)
        throws UnspecifiedException
    {
        // Decodes the stream as UTF-8. Returns null if the "UTF8" charset is not available.
        return new XmlParser().parseUtf8(is);
    }

    public static final ConfigSource parseReader(Reader r)
        throws UnspecifiedException
    {
        return new XmlParser().parseDocument(r);
    }

    /**
     * Returns a whether the given character is a whitespace character <br>
     * as defined by the xml specification.
     */
    private static final boolean isWhitespace(char c)
    {
        return (c == ' ' || c == '\t' || c == '\r' || c == '\n');
    }

    /**
     * Returns whether the given character can be the first character of a name.
     */
    private static final boolean isNameStart(char c)
    {
        return (Character.isLetter(c) || c == ':' || c == '_');
    }

    /**
     * Read the next character from <code>reader</code> into <code>currentChar</code>. Throw
     * exceptionOfEof if currentChar is EOF.
     */
    private final void nextChar()
        throws UnspecifiedException
    {
        try
        {
            currentChar = (char) reader.read();
        }
        catch (IOException ioe)
        {
            throw new UnspecifiedException(ioe.getMessage());
        }

        if (currentChar == (char) -1)
        {
            throw eofException;
        }
    }

    /**
     * Read characters until currentChar is not whitespace.
     */
    private final void skipWhitespace()
        throws UnspecifiedException
    {
        while (isWhitespace(currentChar))
        {
            nextChar();
        }
    }

    /**
     * Returns the character reference that begins with '&' and ends with ';'. It can be a simple
     * one like "&lt;" or one like "&#nnnn;" or "&#xXXXX;" where nnnn or XXXX are decimal or hex
     * numeric codes respectively.
     */
    private final String readCharacterReference()
        throws UnspecifiedException
    {
        // The '&' is kept so the entity lookup and the "&#" and "&#x" prefix tests below match. On
        // return the ';' is still current, and the caller advances past it.
        StringBuffer sb = new StringBuffer();
        sb.append(currentChar);

        nextChar();
        while (currentChar != ';')
        {
            if (currentChar == '#' || Character.isLetterOrDigit(currentChar))
            {
                sb.append(currentChar);
            }
            else
            {
                throw new UnspecifiedException("non alphanumeric in character reference");
            }

            nextChar();
        }

        String reference = sb.toString();
        // "&#x" must be tested before "&#", which is its prefix. The code is cast to char, so only
        // the low 16 bits survive. For example, "&#x41;" and "&#65;" both give "A".
        if (reference.startsWith("&#x"))
        {
            reference = reference.substring(3);
            char c;
            try
            {
                c = (char) Integer.parseInt(reference, 16);
            }
            catch (NumberFormatException nfe)
            {
                throw new UnspecifiedException("unrecognized character reference");
            }

            return String.valueOf(c);
        }
        else if (reference.startsWith("&#"))
        {
            reference = reference.substring(2);
            char c;
            try
            {
                c = (char) Integer.parseInt(reference, 10);
            }
            catch (NumberFormatException nfe)
            {
                throw new UnspecifiedException("unrecognized character reference");
            }

            return String.valueOf(c);
        }
        else
        {
            String expansion = (String) entities.get(reference);
            if (expansion == null)
            {
                throw new UnspecifiedException("unrecognized character reference");
            }

            return expansion;
        }
    }

    /**
     * Returns the attribute value with all entity references decoded. An attribute value is either
     * single-quoted or quoted.
     */
    private final String readAttributeValue()
        throws UnspecifiedException
    {
        StringBuffer sb = new StringBuffer();
        char delim = currentChar;
        if (delim != '\'' && delim != '"')
        {
            throw new UnspecifiedException("unquoted attribute value");
        }

        // Skip delimeter
        nextChar();
        // Entities inside the value are decoded and a raw '<' is rejected. Afterwards, whitespace
        // is skipped so the next attribute name, '/' or '>' is current.
        while (currentChar != delim)
        {
            if (currentChar == '<')
            {
                throw new UnspecifiedException("unescaped < in attribute value");
            }

            if (currentChar == '&')
            {
                // Decode the character and append the expansion.
                sb.append(readCharacterReference());
            }
            else
            {
                // Append the character.
                sb.append(currentChar);
            }

            nextChar();
        }

        // Skip delimiter
        nextChar();
        skipWhitespace();
        return sb.toString();
    }

    /**
     * Returns a name. It is used for tag names and attribute names. Note that this definition of
     * "name" is used here, not exactly the XML specification definition.
     */
    private final String readName()
        throws UnspecifiedException
    {
        if (!isNameStart(currentChar))
        {
            throw new UnspecifiedException("name in tag started without letter, : or _");
        }

        // Append while the character belongs to a name.
        StringBuffer sb = new StringBuffer();
        // Starts with the already-checked current character. It leaves the first non-name
        // character current after skipping trailing whitespace, so callers can test for '=', '/'
        // or '>'.
        do
        {
            sb.append(currentChar);
            nextChar();
        } while (Character.isLetterOrDigit(currentChar) ||
            currentChar == '.' ||
            currentChar == '-' ||
            currentChar == '_' ||
            currentChar == ':');

        skipWhitespace();

        return sb.toString();
    }

    /**
     * Returns the attributes of a tag, or null if it has none.
     */
    private final Hashtable readAttributes()
        throws UnspecifiedException
    {
        // Returns null rather than an empty table when the tag has no attributes. A repeated
        // attribute name keeps its last value.
        Hashtable attrs = null;
        while (isNameStart(currentChar))
        {
            String name = readName();
            if (currentChar != '=')
            {
                throw new UnspecifiedException("expected = after attribute name");
            }

            nextChar();
            skipWhitespace();

            String value = readAttributeValue();

            // There is at least one attribute to return.
            if (attrs == null)
            {
                attrs = new Hashtable();
            }

            attrs.put(name, value);
        }

        return attrs;
    }

    /**
     * Returns an element that is either a comment or a cdata content.
     * 
     * @param delim - expected last character of the comment. '-" means comment, and ']' means cdata.
     */
    private final XmlElement readCommentOrCdata(char delim)
        throws UnspecifiedException
    {
        StringBuffer sb = new StringBuffer();
        int n = 0;
        // Ends only when '>' is current and the buffer ends with two delimiters, e.g. "abc--" then
        // '>'. The '>' itself is never appended. In a comment, "--" not followed by '>' is
        // rejected. In CDATA, "]]" without '>' is kept as content.
        while (currentChar != '>' ||
            n < 2 ||
            sb.charAt(n - 2) != delim ||
            sb.charAt(n - 1) != delim)
        {
            if (delim == '-' && n >= 2 && sb.charAt(n - 2) == '-' && sb.charAt(n - 1) == '-')
            {
                throw new UnspecifiedException("-- found in comment");
            }

            sb.append(currentChar);
            n++;
            nextChar();
        }

        // Cut off the last 2 delimiters from the buffer into an xml element
        sb.setLength(n - 2);
        // 32 marks a comment node and 8 a CDATA node. Their content excludes the trailing two
        // delimiters.
        XmlElement element = new XmlElement(delim == '-' ? 32 : 8);
        element.setContent(sb.toString());

        return element;
    }

    /**
     * Returns a DOCTYPE element.
     */
    private final XmlElement readDoctype()
        throws UnspecifiedException
    {
        StringBuffer sb = new StringBuffer();
        int n = 0;
        // n tracks '[' ']' nesting, so a '>' inside an internal subset does not end the DOCTYPE.
        // The content is the text after "DOCTYPE" up to, but not including, the final '>'.
        while (currentChar != '>' || n != 0)
        {
            sb.append(currentChar);
            if (currentChar == '[')
            {
                n++;
            }

            if (currentChar == ']')
            {
                n--;
            }

            nextChar();
        }

        XmlElement node = new XmlElement(2);
        node.setContent(sb.toString());
        return node;
    }

    /**
     * Consumes exactly n characters, starting with the current one, and leaves the following
     * character current.
     */
    private final String readChars(int n)
        throws UnspecifiedException
    {
        StringBuffer sb = new StringBuffer();
        while (sb.length() < n)
        {
            sb.append(currentChar);
            nextChar();
        }

        return sb.toString();
    }

    /**
     * Reads the "--", "[CDATA[" or "DOCTYPE" after the <!. These indicate the respective type of
     * elements. See readCommentOrCdata() and readDoctype() for details. Note currentChar must be
     * '!' before this is called.
     */
    private final XmlElement readBangMarkup()
        throws UnspecifiedException
    {
        // Both "[CDATA[" and "DOCTYPE" are seven characters long. Any other prefix, or a short
        // "--" match, falls through to the rejection below.
        nextChar();

        String start = null;
        if (currentChar == '-')
        {
            start = readChars(2);
        }
        else if (currentChar == '[')
        {
            start = readChars(7);
        }
        else
        {
            start = readChars(7);
        }

        if (start.equals("--"))
        {
            return readCommentOrCdata('-');
        }
        else if (start.equals("[CDATA["))
        {
            return readCommentOrCdata(']');
        }
        else if (start.equals("DOCTYPE"))
        {
            return readDoctype();
        }
        else
        {
            throw new UnspecifiedException("unrecognized <! > tag");
        }
    }

    /**
     * Returns an element that is a processing instruction. Note: an xml declaration is a special
     * case of a processing instruction. An actual xml declaration is written like <?xml ... ?>,
     * where "xml" becomes the name and "..." the content of the element.
     */
    private final XmlElement readProcessingInstruction()
        throws UnspecifiedException
    {
        // Skips '?'. readName also skips whitespace after the name, so the content starts at its
        // first non-blank character.
        nextChar();

        XmlElement pi = new XmlElement(16);
        String name = readName();
        pi.setName(name);

        StringBuffer sb = new StringBuffer();
        char c0 = currentChar;

        nextChar();
        // c0 lags one character behind currentChar so the pair "?>" can be detected. A '?' not
        // followed by '>' stays in the content.
        while (!(c0 == '?' && currentChar == '>'))
        {
            sb.append(c0);
            c0 = currentChar;
            nextChar();
        }

        pi.setContent(sb.toString());
        return pi;
    }

    /**
     * Returns false if it is an open tag. Otherwise, there is a '/' before the '>', and returns
     * true.
     */
    private final boolean readTagClose()
        throws UnspecifiedException
    {
        // On return '>' is current. Characters between '/' and '>' are skipped, and the result
        // reflects only the character just before '>'.
        if (currentChar != '/' && currentChar != '>')
        {
            throw new UnspecifiedException("expected tag close");
        }

        boolean isClosed = false;
        while (currentChar != '>')
        {
            isClosed = (currentChar == '/');
            nextChar();
        }

        return isClosed;
    }

    /**
     * Returns a new start tag XmlElement.
     */
    private final XmlElement readStartTag()
        throws UnspecifiedException
    {
        String name = readName();
        XmlElement node = new XmlElement(1);
        node.setName(name);
        node.setAttributes(readAttributes());

        boolean isClosed = readTagClose();

        // An empty tag like <foo /> is closed right away.
        if (isClosed)
        {
            // Setting closingTagName makes closeElement pop this node right after attachNode
            // pushes it.
            closingTagName = name;
        }

        return node;
    }

    /**
     * Reads in a end tag, which isn't returned as an element.
     */
    private final void readEndTag()
        throws UnspecifiedException
    {
        // Skip /
        nextChar();
        closingTagName = readName();
        skipWhitespace();

        // An end tag is always like </foo>, not </foo /> etc.
        if (readTagClose())
        {
            throw new UnspecifiedException("close tag ended with />");
        }
    }

    private final XmlElement readText()
        throws UnspecifiedException
    {
        StringBuffer sb = new StringBuffer();
        // Stops on '<' without consuming it. parseDocument relies on this and does not advance
        // after a text node. End of input inside text is an error.
        while (currentChar != '<')
        {
            if (currentChar == '&')
            {
                sb.append(readCharacterReference());
            }
            else
            {
                sb.append(currentChar);
            }

            nextChar();
        }

        XmlElement node = new XmlElement(4);
        node.setContent(sb.toString());
        return node;
    }

    /**
     * Attaches an element as the last child node of currentNode.
     */
    private final void attachNode(XmlElement newNode)
    {
        // Only start tags (type 1) become the current node. The previous current node is pushed so
        // closeElement can return to it.
        if (newNode == null)
        {
            return;
        }

        currentNode.addChild(newNode);
        if (newNode.getType() == 1)
        {
            openNodes.push(currentNode);
            currentNode = newNode;
        }
    }

    /**
     * Moves current node up one level after an end tag, or an empty XML tag like <foo />.
     */
    private final void closeElement()
        throws UnspecifiedException
    {
        // Runs after every node, but acts only after a self-closing start tag or an end tag. An
        // empty stack means the current node is the root, so there is no open element to close.
        if (closingTagName == null)
        {
            return;
        }
        if (openNodes.isEmpty())
        {
            throw new UnspecifiedException("tag closure outside root tag");
        }

        // Tag names are compared case-sensitively.
        if (!closingTagName.equals(currentNode.getName()))
        {
            throw new UnspecifiedException("mismatched close tag");
        }
        
        currentNode = (XmlElement) openNodes.pop();
        closingTagName = null;
    }

    private final XmlElement parseDocument(Reader reader)
        throws UnspecifiedException
    {
        try
        {
            rootNode = new XmlElement(0);
            currentNode = rootNode;
            openNodes = new Stack();
            closingTagName = null;

            // True until the root tag has been found.
            boolean noRootTag = true;

            // True once the root tag has been closed.
            boolean isRootCloseTagCount = false;

            this.reader = new BufferedReader(reader);
            nextChar();

            // Check to see if there is any leading text before the xml.
            boolean leadingText = (currentChar != '<');
            skipWhitespace();

            for (;;)
            {
                // Node object being read.
                XmlElement newNode = null;

                if (currentChar == '<')
                {
                    nextChar();

                    switch (currentChar)
                    {
                        case '?':
                            // A processing instruction.
                            newNode = readProcessingInstruction();
                            break;

                        case '!':
                            // an XML comment or CDATA chunk.
                            newNode = readBangMarkup();
                            break;

                        case '/':
                            // End tag.
                            readEndTag();
                            break;

                        default:
                            // Start tag.
                            newNode = readStartTag();
                            break;
                    }
                }
                else
                {
                    // Character data.
                    newNode = readText();
                }

                if (newNode != null)
                {
                    switch (newNode.getType())
                    {
                        case 1:
                            if (isRootCloseTagCount)
                            {
                                throw new UnspecifiedException("tag found outside root tag");
                            }

                            noRootTag = false;
                            break;

                        case 16:
                            // The xml declaration must come before anything else.
                            if (newNode.getName().toLowerCase().equals("xml") &&
                                (!noRootTag || !rootNode.hasNoChildren() || leadingText))
                            {
                                throw new UnspecifiedException("<?xml?> tag not absolutely first in document");
                            }

                            break;

                        case 4:
                            if (noRootTag || isRootCloseTagCount)
                            {
                                throw new UnspecifiedException("character data outside root tag");
                            }

                            break;
                    }
                }

                attachNode(newNode);
                closeElement();

                // Once the root element's end tag brings the parser back to rootNode, later start
                // tags and text are rejected. Comments and processing instructions are still
                // accepted.
                if (!isRootCloseTagCount && !noRootTag && currentNode == rootNode)
                {
                    isRootCloseTagCount = true;
                }

                try
                {
                    // Reading text stops at '<', which is still the current character.
                    if (newNode == null || newNode.getType() != 4)
                    {
                        nextChar();
                    }

                    skipWhitespace();
                }
                catch (UnspecifiedException ex)
                {
                    // End of input is accepted only here, between nodes, and only after the root
                    // element has closed. End of input anywhere else reaches the outer catch as
                    // "unexpected end of document".
                    if (ex == eofException)
                    {
                        if (!isRootCloseTagCount)
                        {
                            throw new UnspecifiedException("no root tag in document");
                        }

                        try
                        {
                            this.reader.close();
                            this.reader = null;
                        }
                        catch (IOException ioe)
                        {
                            throw new UnspecifiedException(ioe.getMessage());
                        }

                        // The returned type-0 node holds the prolog nodes, the root element and
                        // any trailing comments as children.
                        return rootNode;
                    }
                    else
                    {
                        throw ex;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure appends the remaining unread input to the message text, with no
            // separator.
            StringBuffer sb = new StringBuffer();

            // Dump the rest of the doc into the exception
            try
            {
                for (;;)
                {
                    nextChar();
                    sb.append(currentChar);
                }
            }
            catch (UnspecifiedException end)
            {
            }

            throw new UnspecifiedException(ex.getMessage() + sb.toString());
        }
    }

    private final XmlElement parseUtf8(InputStream is)
        throws UnspecifiedException
    {
        XmlElement rv = null;
        try
        {
            // "UTF8" is the charset name passed to InputStreamReader.
            rv = parseDocument(new InputStreamReader(is, "UTF8"));
        }
        catch (UnsupportedEncodingException uee)
        {
        }
        return rv;
    }

}
