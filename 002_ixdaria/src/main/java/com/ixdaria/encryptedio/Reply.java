/*
 * Turns server XML replies into Reply objects. parseReply reads a stream whose root element must
 * be named Reply. A first child named OK becomes an OkReply, and one named ERROR becomes an
 * ErrorReply carrying the text of that child's first child. parseErrorReason reads a reply string
 * and pulls the REASON text out of a ROOT then ERROR structure.
 */
package com.ixdaria.encryptedio;

import java.io.InputStream;
import java.io.StringReader;

public abstract class Reply {
    
    public static String parseErrorReason(String reply) {
        StringReader sr = new StringReader(reply);
        XmlElement document;
        XmlParser parser = new XmlParser();
        try {
            document = XmlParser.getFirstChild(XmlParser.parse(sr));
            XmlParser.checkName(document, "ROOT");
            XmlElement elem = XmlParser.getFirstChild(document);
            XmlParser.checkName(elem, "ERROR");
            
            return elem.getChildText("REASON");
        } catch (Exception e) {
            return "";
        }
    }
    
    public static Reply parseReply(InputStream in) {
        XmlParser parser = new XmlParser();
        try {
            XmlElement elem = XmlParser.getFirstChild(XmlParser.parse(in));
            XmlParser.checkName(elem, "Reply");
            
            XmlElement child = XmlParser.getFirstChild(elem);
            if ("OK".equals(XmlParser.getName(child))) {
                return new OkReply();
            } else if ("ERROR".equals(XmlParser.getName(child))) {
                XmlElement reason = XmlParser.getFirstChild(child);
                return new ErrorReply(reason.getText());
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // This fallback is reached on an unrecognised first child or after a caught exception,
        // whose message is printed.
        return new ErrorReply("[Reply.parse] Unknown error");
    }
}
