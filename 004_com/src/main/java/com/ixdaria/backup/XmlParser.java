/*
 * Single-pass XML parser that reads one character at a time and builds a tree of XmlNode objects
 * under a document node of type 0. parseDocument drives the loop: after a '<' it dispatches to the
 * readers for processing instructions, <! tags, end tags or start tags, otherwise it reads text,
 * and it then checks the prolog and root rules, attaches the node and closes any finished element.
 * The readers share currentChar as a one-character lookahead, while currentNode and nodeStack
 * track the open elements. The static parse methods give each call a fresh instance because these
 * fields hold the state of one parse.
 */
package com.ixdaria.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;

public class XmlParser
{

    /**
     * One shared instance lets the parse loop recognise end of input by identity (e == EOF_ERROR)
     * and tell it apart from other errors.
     */
    private static final GeneralBackupException EOF_ERROR = new GeneralBackupException("unexpected end of document");
    /**
     * Keys are references as read, up to but not including the ';', and hold the five predefined
     * XML entities.
     */
    private static Hashtable ENTITIES = new Hashtable();

    private Reader reader;
    /**
     * One-character lookahead: each reader expects it to hold the first unread character of its
     * token.
     */
    private char currentChar;
    /**
     * Set by a start tag ending in "/>" or by an end tag; closeElement consumes and clears it.
     */
    private String closeTagName;
    private XmlNode rootNode;
    private XmlNode currentNode;
    /**
     * Holds the parents of the open elements, so its depth equals the number of unclosed elements.
     */
    private Stack nodeStack;


    static
    {
        ENTITIES.put("&quot", "\"");
        ENTITIES.put("&apos", "\'");
        ENTITIES.put("&lt", "<");
        ENTITIES.put("&gt", ">");
        ENTITIES.put("&amp", "&");
    }

       /**
        * The stream is decoded as UTF-8.
        */
       public static final ChecksumEntry parse(InputStream in)
                                        throws GeneralBackupException
    {
        return (new XmlParser()).parseStream(in);
    }

    public static final ChecksumEntry parse(Reader reader)
                                        throws GeneralBackupException
    {
        return (new XmlParser()).parseDocument(reader);
    }

    private static final boolean isWhitespace(char ch)
    {
        // Only the four XML whitespace characters count; other Unicode spaces are treated as
        // content.
        return (ch == ' ') || (ch == '\t') || (ch == '\r') || (ch == '\n');
    }

    private static final boolean isNameStart(char ch)
    {
        return Character.isLetter(ch) || (ch == ':') || (ch == '_');
    }

     private final void readChar()
                throws GeneralBackupException
    {
        try
        {
            currentChar = (char)reader.read();
        }
        catch (IOException e)
        {
            throw new GeneralBackupException(e.getMessage());
        }

        if (currentChar == (char)-1)
        {
            // The shared instance is thrown, not a new one, so callers can test its identity.
            throw EOF_ERROR;
        }
    }

    private final void skipWhitespace()
                throws GeneralBackupException
    {
        while (isWhitespace(currentChar))
        {
            readChar();
        }
    }

    private final String readReference()
                throws GeneralBackupException
    {
        StringBuffer sb = new StringBuffer();

        // Called with currentChar on '&', which is kept so the buffer matches the ENTITIES keys
        // and the "&#" prefixes.
        sb.append(currentChar);
        readChar();

        // Reads up to the ';', which stays in currentChar for the caller's next readChar to skip;
        // e.g. "&amp;" gives "&amp" and then "&".
        while (currentChar != ';')
        {
            if ((currentChar != '#') && !Character.isLetterOrDigit(currentChar))
            {
                throw new GeneralBackupException("non alphanumeric in character reference");
            }

            sb.append(currentChar);

            readChar();
        }

        String ref = sb.toString();

        // For example "&#x41" and "&#65" both give 'A'; the char cast keeps only the low 16 bits.
        if (ref.startsWith("&#x"))
        {
            // An empty or non-hex number after "&#x" fails parseInt and is reported as an
            // unrecognized reference.
            String inner = ref.substring(3);

            try
            {
                return String.valueOf((char)Integer.parseInt(inner, 16));
            }
            catch (NumberFormatException e)
            {
                throw new GeneralBackupException("unrecognized character reference");
            }
        }
        else if (ref.startsWith("&#"))
        {
            String inner = ref.substring(2);

            try
            {
                return String.valueOf((char)Integer.parseInt(inner, 10));
            }
            catch (NumberFormatException e)
            {
                throw new GeneralBackupException("unrecognized character reference");
            }
        }

        // Any name other than the five keys is rejected.
        String entity = (String)ENTITIES.get(ref);

        if (entity == null)
        {
            throw new GeneralBackupException("unrecognized character reference");
        }

        return entity;
    }

    private final String readAttributeValue()
                throws GeneralBackupException
    {
        StringBuffer sb = new StringBuffer();

        // currentChar must be the opening quote; either kind works, the other kind may appear
        // inside, '<' is rejected and references are expanded.
        if ((currentChar == '\'') || (currentChar == '\"'))
        {
            char quote = currentChar;

            readChar();

            while (currentChar != quote)
            {
                if (currentChar == '<')
                {
                    throw new GeneralBackupException("unescaped < in attribute value");
                }

                if (currentChar == '&')
                {
                    sb.append(readReference());
                }
                else
                {
                    sb.append(currentChar);
                }

                readChar();
            }

            // Steps past the closing quote and any whitespace, so the next attribute name or the
            // tag end is current.
            readChar();

            skipWhitespace();

            return sb.toString();
        }

        throw new GeneralBackupException("unquoted attribute value");
    }

    private final String readName()
                throws GeneralBackupException
    {
        // A name starts with a letter, ':' or '_' and may go on with digits, '.' and '-';
        // Character.isLetter accepts any Unicode letter.
        if (!isNameStart(currentChar))
        {
            throw new GeneralBackupException("name in tag started without letter, : or _");
        }

        StringBuffer sb = new StringBuffer();

        do
        {
            sb.append(currentChar);

            readChar();
        }
        while (Character.isLetterOrDigit(currentChar) ||
            (currentChar == '.') ||
            (currentChar == '-') ||
            (currentChar == '_') ||
            (currentChar == ':'));

        // Trailing whitespace is skipped, so callers see the next token directly, e.g. the '=' in
        // "a = '1'".
        skipWhitespace();

        return sb.toString();
    }

    private final Hashtable readAttributes()
                throws GeneralBackupException
    {
        // Stays null for a tag without attributes, so such nodes get null rather than an empty
        // table.
        Hashtable attrs = null;

        // The loop ends at the first character that cannot start a name, such as '/' or '>', which
        // readTagEnd then checks.
        while (isNameStart(currentChar))
        {
            String name = readName();

            if (currentChar != '=')
            {
                throw new GeneralBackupException("expected = after attribute name");
            }

            readChar();

            skipWhitespace();

            String value = readAttributeValue();

            if (attrs == null)
            {
                attrs = new Hashtable();
            }

            // A repeated attribute name overwrites the earlier value, so the last one wins.
            attrs.put(name, value);
        }

        return attrs;
    }

    /**
     * Reads a comment (tailChar '-') or a CDATA section (tailChar ']') up to the '>' that follows
     * two tail characters, then drops those two. E.g. "<!-- hi -->" yields " hi ", "<![CDATA[a]]>"
     * yields "a", and "<!---->" yields an empty comment. The terminating '>' is left in
     * currentChar.
     */
    private final XmlNode readComment(char tailChar)
                throws GeneralBackupException
    {
        int count = 0;

        StringBuffer sb = new StringBuffer();

        while (true)
        {
            if ((currentChar == '>') && (count >= 2) && (sb.charAt(count - 2) == tailChar) && (sb.charAt(count - 1) == tailChar))
            {
                break;
            }

            // In a comment, "--" not directly followed by '>' throws; the check above breaks first
            // when '>' comes next.
            if (((tailChar == '-') && (count >= 2) && (sb.charAt(count - 2) == '-') && (sb.charAt(count - 1) == '-')))
            {
                throw new GeneralBackupException("-- found in comment");
            }

            sb.append(currentChar);

            count++;

            readChar();
        }

        sb.setLength(count - 2);

        // 32 for a comment, 8 for a CDATA section
        XmlNode node = new XmlNode(tailChar == '-' ? 32 : 8);

        node.setValue(sb.toString());

        return node;
    }

    /**
     * Collects text up to a '>' outside square brackets, so an internal subset like "[<!ENTITY x
     * 'y'>]" is kept whole; the value starts just after "DOCTYPE" and the '>' is left in
     * currentChar.
     */
    private final XmlNode readDoctype()
                throws GeneralBackupException
    {
        StringBuffer sb = new StringBuffer();

        int sqbCount = 0;

        while ((currentChar != '>') || (sqbCount != 0))
        {
            sb.append(currentChar);

            if (currentChar == '[')
            {
                sqbCount++;
            }

            if (currentChar == ']')
            {
                sqbCount--;
            }

            readChar();
        }

        XmlNode node = new XmlNode(2);

        node.setValue(sb.toString());

        return node;
    }

    /**
     * Collects exactly size characters starting with currentChar and leaves currentChar on the one
     * after them.
     */
    private final String readChars(int size)
                throws GeneralBackupException
    {
        StringBuffer sb = new StringBuffer();

        while (sb.length() < size)
        {
            sb.append(currentChar);

            readChar();
        }

        return sb.toString();
    }

    private final XmlNode readBangTag()
                throws GeneralBackupException
    {
        // Skips the '!'.
        readChar();

        String sig;

        // Two characters are enough to match "--" and seven to match "[CDATA[" or "DOCTYPE",
        // compared case-sensitively; anything else throws.
        if (currentChar == '-')
        {
            sig = readChars(2);
        }
        else if (currentChar == '[')
        {
            sig = readChars(7);
        }
        else
        {
            sig = readChars(7);
        }

        if (sig.equals("--"))
        {
            return readComment('-');
        }

        if (sig.equals("[CDATA["))
        {
            return readComment(']');
        }

        if (sig.equals("DOCTYPE"))
        {
            return readDoctype();
        }

        throw new GeneralBackupException("unrecognized <! > tag");
    }

    /**
     * Skips the '?', names the node after the target and collects the rest one character behind,
     * so the '?' of "?>" is left out. E.g. "<?xml version='1.0'?>" gives name "xml" and value
     * "version='1.0'", with currentChar left on '>'.
     */
    private final XmlNode readProcessingInstruction()
                throws GeneralBackupException
    {
        readChar();

        XmlNode node = new XmlNode(16);

        node.setName(readName());

        StringBuffer sb = new StringBuffer();

        char last = currentChar;

        readChar();

        while ((last != '?') || (currentChar != '>'))
        {
            sb.append(last);

            last = currentChar;

            readChar();
        }

        node.setValue(sb.toString());

        return node;
    }

    /**
     * currentChar must be '/' or '>'; it scans to '>', leaves currentChar there and reports
     * whether the character just before it was '/', so "/>" gives true and ">" gives false.
     */
    private final boolean readTagEnd()
                throws GeneralBackupException
    {
        if ((currentChar == '/') || (currentChar == '>'))
        {
            boolean hadSlash = false;

            while (currentChar != '>')
            {
                hadSlash = currentChar == '/';

                readChar();
            }

            return hadSlash;
        }

        throw new GeneralBackupException("expected tag close");
    }

    private final XmlNode readStartTag()
                throws GeneralBackupException
    {
        // Called with currentChar on the first character of the tag name.
        String tagName = readName();

        XmlNode node = new XmlNode(1);

        node.setName(tagName);

        node.setAttributes(readAttributes());

        // A self-closing tag sets closeTagName to its own name, so the main loop closes it right
        // after attaching it.
        if (readTagEnd())
        {
            closeTagName = tagName;
        }

        return node;
    }

    private final void readEndTag()
                throws GeneralBackupException
    {
        // Skips the '/'; an end tag written as "</a/>" is rejected.
        readChar();
        closeTagName = readName();
        skipWhitespace();

        if (readTagEnd())
        {
            throw new GeneralBackupException("close tag ended with />");
        }
    }

    /**
     * Reads up to the next '<', expanding references and leaving '<' in currentChar. Leading
     * whitespace was already skipped by the main loop, so "<a> x </a>" yields the text "x ".
     */
    private final XmlNode readText()
                throws GeneralBackupException
    {
        StringBuffer sb = new StringBuffer();

        while (currentChar != '<')
        {
            if (currentChar == '&')
            {
                sb.append(readReference());
            }
            else
            {
                sb.append(currentChar);
            }

            readChar();
        }

        XmlNode node = new XmlNode(4);

        node.setValue(sb.toString());

        return node;
    }

    /**
     * A null node, from an end tag, adds nothing; an element becomes the new current node after
     * its parent is pushed, and other nodes stay leaves.
     */
    private final void addNode(XmlNode node)
    {
        if (node == null)
        {
            return;
        }

        currentNode.addChild(node);

        if (node.getType() == 1)
        {
            nodeStack.push(currentNode);

            currentNode = node;
        }
    }

    /**
     * Pops back to the parent when a tag was closed; e.g. "<a><b></a>" throws because "a" does not
     * match the open "b".
     */
    private final void closeElement()
                throws GeneralBackupException
    {
        if (closeTagName == null)
        {
            return;
        }

        if (nodeStack.isEmpty())
        {
            throw new GeneralBackupException("tag closure outside root tag");
        }

        if (!closeTagName.equals(currentNode.getName()))
        {
            throw new GeneralBackupException("mismatched close tag");
        }

        currentNode = (XmlNode)nodeStack.pop();

        closeTagName = null;
    }


    private final XmlNode parseDocument(Reader in)
                throws GeneralBackupException
    {
        try
        {
        // Resets all shared state so a parse starts from an empty document node.
        rootNode = new XmlNode(0);

        currentNode = rootNode;

        nodeStack = new Stack();

        closeTagName = null;

        // wasProlog stays true until the first element; hadRoot turns true once that element has
        // been closed.
        boolean wasProlog = true;

        boolean hadRoot = false;

        boolean firstCharIsText = false;

        reader = new BufferedReader(in);

        readChar();

        // Leading whitespace counts too, so even a space before "<?xml" makes that declaration
        // invalid.
        firstCharIsText = currentChar != '<';

        skipWhitespace();

        while (true)
        {
            XmlNode node;

            if (currentChar == '<')
            {
                readChar();

                switch (currentChar)
                {
                    case '?':
                        node = readProcessingInstruction();
                        break;

                    case '!':
                        node = readBangTag();
                        break;

                    case '/':
                        node = null;
                        readEndTag();
                        break;

                    default:
                        node = readStartTag();
                        break;
                }
            }
            else
            {
                node = readText();
            }

            // xml syntax checking here...
            if (node != null)
            {
                switch (node.getType())
                {
                    // Whitespace-only runs between tags are skipped before a token is read, so
                    // only non-blank text reaches this check.
                    case 4: // character data
                        if (wasProlog || hadRoot)
                        {
                            throw new GeneralBackupException("character data outside root tag");
                        }

                        break;

                    case 1: // element
                        // A second top-level element after the root has closed is rejected.
                        if (hadRoot)
                        {
                            throw new GeneralBackupException("tag found outside root tag");
                        }

                        wasProlog = false;

                        break;

                    case 16: // processing instruction
                        // The xml declaration must come first: still in the prolog, with no node
                        // attached yet and nothing before it; other processing instructions may
                        // appear anywhere.
                        if (node.getName().toLowerCase().equals("xml"))
                        {
                            if (!wasProlog || !rootNode.isLeaf() || firstCharIsText)
                            {
                                throw new GeneralBackupException("<?xml?> tag not absolutely first in document");
                            }
                        }

                        break;
                }
            }

            addNode(node);
            closeElement();

            // E.g. "<a/>": the element is pushed and at once popped by closeElement, currentNode
            // is the document node again, and hadRoot becomes true.
            if (!hadRoot && !wasProlog && (rootNode == currentNode))
            {
                hadRoot = true;
            }

            try
            {
                // Text readers leave currentChar on the next '<', while the other readers leave it
                // on their token's last character, so only those need one more read.
                if ((node == null) || (node.getType() != 4))
                {
                    readChar();
                }

                skipWhitespace();
            }
            catch (GeneralBackupException e)
            {
                // End of input between tokens is the normal end; end of input inside a token
                // escapes to the outer handler and is reported as an error.
                if (e == EOF_ERROR)
                {
                    if (!hadRoot)
                    {
                        throw new GeneralBackupException("no root tag in document");
                    }

                    try
                    {
                        reader.close();
                        reader = null;
                    }
                    catch (IOException ie)
                    {
                        throw new GeneralBackupException(ie.getMessage());
                    }

                  // The document node is returned, with the root element among its children.
                  return rootNode;
                }
                else
                {
                    throw e;
                }
            }
        }
        }
        catch (Exception e)
        {
            // On any failure the rest of the input is read and appended directly to the message,
            // starting after the character where parsing stopped; the loop ends when readChar
            // throws at end of input.
            StringBuffer sbMsg = new StringBuffer();

            try
            {
                while (true)
                {
                    readChar();
                    sbMsg.append(currentChar);
                }
            }
            catch (GeneralBackupException ge)
            {
                // Whatever the original exception type, the caller gets a GeneralBackupException
                // carrying its message.
                throw new GeneralBackupException(e.getMessage() + sbMsg.toString());
            }

        }
    }

    private final XmlNode parseStream(InputStream in)
                throws GeneralBackupException
    {
        try
        {
            return parseDocument(new InputStreamReader(in, "UTF8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // If the runtime lacks the charset, null is returned instead of an exception.
            return null;
        }
    }

}
