/*
 * Builds an in-memory TreeEntry tree from an XML directory listing, and converts names to and from
 * the form used in that listing. parseStream decodes bytes as UTF-8 and hands them to parseReader,
 * which runs a SAX parser with a fresh handler on each call. During the parse, each D element adds
 * a child directory and becomes the current one. Each F element adds an entry to the current
 * directory, and each closing D returns to the parent saved on a stack. Other elements, such as
 * ROOT, are ignored.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML directory listing, for example:
 * <pre>
 *   <ROOT>
 *     <D N="ROOT">
 *       <D N="C:">
 *         <D N="Documents and Settings">
 *           <F Y="D" N="All Users" M="1047924887" T="35ebd5dad81809c0" S="0" />
 *           <F Y="D" N="Default User" M="1047924962" T="182ec159dc60ed60" S="0" />
 *         </D>
 *         <D N="Program Files">
 *         </D>
 *       </D>
 *       <D N="Z:">
 *         <D N="Inetpub">
 *           <F Y="F" N="mailroot" M="1067935216" T="33004758e7e074f0" S="f0d9e" />
 *           <F Y="D" N="wwwroot" M="1067935231" T="33004758e7e074f0" S="7" />
 *         </D>
 *         <D N="temp">
 *         </D>
 *       </D>
 *     </D>
 *   </ROOT>
 * </pre>
 */
public class DirXmlHandler extends DefaultHandler implements RpsConfig
{
	///////////////////////
    // Variables
	///////////////////////

    private Stack elementStack = new Stack ();

    /**
     * The entry that new children are added to. It starts as the caller's root, moves down on each
     * opening D and moves back up from elementStack on each closing D.
     */
    private TreeEntry currentDir;
    
	///////////////////////
    // Constructor
	///////////////////////

    /**
     * Creates a new DirXmlHandler.
     *
     * @param rootEntry Root of temp tree to store parsed dir structure.
     */
    public DirXmlHandler (TreeEntry rootEntry)
    {
        currentDir = rootEntry;
        // Only the caller's root gets this flag here; the directories created below it do not.
        currentDir.hidden = true;
    }

	///////////////////////
    // Methods
	///////////////////////

    public final void startElement (
    		String uri, 
    		String localName, 
    		String qName, 
    		Attributes attributes)
    {
        String ename = localName;

        // The factory in parseReader is left not namespace-aware, so localName may arrive empty;
        // the qualified name is then used instead.
        if ("".equals (ename)) ename = qName;

        if ("D".equals (ename)) 
        {
            // new "D" element
            String name = "";
            // A missing N leaves the name as the empty string, and islink is true only when L is
            // exactly "Y".
            boolean islink = false;

            for (int i = 0; attributes != null && i < attributes.getLength (); i++) 
            {
                String an = attributes.getQName (i);

                if ("N".equals (an)) 
                {
                    name = attributes.getValue (i);
                }
                else if ("L".equals (an)) 
                {
                    islink = "Y".equals (attributes.getValue (i));
                }
            }

			ArrayList children = new ArrayList (64);

			// A directory takes only its name, a fresh child list and the link flag from the XML;
			// its boolean is false and all three numbers are zero.
			TreeEntry newDir = 
				new TreeEntry (children, name, false, 0, 0, 0, islink);

            currentDir.children.add (newDir);

            // The parent is pushed before currentDir moves down, so the matching endElement can
            // pop back to it. Only D elements push, so in well-formed XML the pushes and pops stay
            // balanced.
            elementStack.push (currentDir);

            currentDir = newDir;
        }
        else if ("F".equals (ename)) 
        {
			// new "F" element
            String name = "";

			// M, T and S must all be present, because Long.parseLong throws NumberFormatException
			// on the empty default.
			String ydf = "";

			String modified = "";

			String created = "";

			String sized = "";

            for (int i = 0; attributes != null && i < attributes.getLength (); i++) 
            {
                String an = attributes.getQName (i);

                if ("N".equals (an)) 
                {
                    name = attributes.getValue (i);
                }
                else if ("Y".equals (an)) 
                {
                    ydf = attributes.getValue (i);
                }
                else if ("M".equals (an)) 
                {
                    modified = attributes.getValue (i);
                }
                else if ("T".equals (an)) 
                {
                    created = attributes.getValue (i);
                }
                else if ("S".equals (an)) 
                {
                    sized = attributes.getValue (i);
                }
            }

			// M is parsed as decimal, while T and S are parsed as hexadecimal: S="f0d9e" gives
			// 986526 and S="7" gives 7. The third argument is true only for Y="F", so Y="D" gives
			// false. The last argument is always true for F entries.
			TreeEntry newFile =
				new TreeEntry (
					new ArrayList (64), 
					name, 
					"F".equals (ydf), 
					Long.parseLong (modified), 
					Long.parseLong (created, 16), 
					Long.parseLong (sized, 16), 
					true);

            // F does not push or move currentDir, so its closing tag needs no pop and the next
            // sibling goes to the same directory.
            currentDir.children.add (newFile);
        }
    }

    public final void endElement (
    		String uri, 
    		String localName, 
    		String qName)
    {
        String ename = localName;

        if ("".equals (ename)) ename = qName;

        // Restores the parent saved when this D opened, so the following siblings are added one
        // level up.
        if ("D".equals (ename)) 
        {
            // end "D" element
            currentDir = (TreeEntry) elementStack.pop ();
        }
    }

    /**
     * The bytes are always decoded as UTF-8. The parser then receives characters, so an encoding
     * named in the XML declaration does not change the decoding.
     */
    public static final void parseStream (InputStream in, TreeEntry rootEntry)
		throws ConfigException, UnsupportedEncodingException
    {
		parseReader (new InputStreamReader (in, "UTF8"), rootEntry);
    }

    public static final void parseReader (Reader reader, TreeEntry rootEntry)
		throws ConfigException
    {
		try
		{
			InputSource source = new InputSource (reader);

			// A new handler per call means that the stack and currentDir are never shared between
			// parses; only rootEntry collects the result.
			DefaultHandler handler = new DirXmlHandler (rootEntry);

			SAXParserFactory factory = SAXParserFactory.newInstance ();

			// do not resolve external entities
			factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);

			factory.newSAXParser ().parse (source, handler);
		}
		catch (ParserConfigurationException ex) 
		{
			// All three checked failures are rethrown as ConfigException, and only the message is
			// carried over.
			throw new ConfigException (ex.getMessage ());
		}
		catch (SAXException ex) 
		{
			throw new ConfigException (ex.getMessage ());
		}
		catch (IOException ex) 
		{
			throw new ConfigException (ex.getMessage ());
		}
    }

    public static final String escapeName (String name)
    {
        // Worked examples: "C:" becomes "C%3A", "50%" becomes "50%25", and "\\server\share"
        // becomes "_\server\share".
        if (name.equals ("\\")) 
		{
			// a lone backslash stands for the top level of the file system
            return "_";
        }
        else if (name.startsWith ("\\\\")) // UNC name \\server\share
		{
            // Only the first of the two leading backslashes is replaced; the second stays as the
            // separator after "_".
            name = "_\\" + name.substring (2);
        }

        StringBuffer buff = new StringBuffer (name.length () + 10);

        for (int i = 0; name != null && i < name.length (); i++) 
        {
            char c = name.charAt (i);

            // Escaping '%' as well keeps the round trip exact: a literal "a%3A" becomes "a%253A"
            // and unescapes back to "a%3A", not "a:".
            if (c == '%') 
            {
                buff.append ("%25");
            }
            else if (c == ':') 
            {
                buff.append ("%3A");
            }
            else 
            {
                buff.append (c);
            }
        }

        return buff.toString ();
    }

    public static final String unescapeName (String name)
    {
        // Reverses the prefix from escapeName: "_" gives "\" and "_\server" gives "\\server".
        if (name.startsWith ("_")) 
		{
            name = "\\" + name.substring (1);
        }

        StringBuffer buf = new StringBuffer (name.length ());

        for (int i = 0; name != null && i < name.length (); i++) 
        {
            char c = name.charAt (i);

            if (c != '%') 
            {
                buf.append (c);
            }
            else 
            {
                // A '%' too near the end makes charAt throw, and it is then kept as it is; for
                // example, a trailing "%" or "%2" stays. Matching is case-sensitive, so "%3a" is
                // not decoded.
                try 
                {
                    char c2 = name.charAt (i + 1);
                    char c3 = name.charAt (i + 2);

                    if (c2 == '2' && c3 == '5') 
                    {
                        buf.append ('%');
                        // Together with the loop's own i++, this skips both characters after the
                        // '%'.
                        i += 2;
                    }
                    else if (c2 == '3' && c3 == 'A') 
                    {
                        buf.append (':');
                        i += 2;
                    }
                    else 
                    {
                        buf.append (c);
                    }
                }
                catch (StringIndexOutOfBoundsException ex) 
                {
                    buf.append (c);
                }
            }
        }

        return buf.toString ();
    }
}
