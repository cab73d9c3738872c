/*
 * Swing text field whose real input lives in the text field, apart from the document. removeText
 * and insertText both go through replaceText, which splices that string, and getUnmaskedText hands
 * it out.
 */
package com.ixdaria.backup;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/* 

 A GradientTextField with a document filter that keeps the
 entered text in its own string; maskText turns a string
 into mask characters.

*/

public class MaskedTextField extends GradientTextField
{

    protected char maskChar = '*'; // mask character

    protected String text = ""; // text string in the text field

    protected DocumentFilter documentFilter; 

    public MaskedTextField() 
    {
        super(); 

        documentFilter = new EditFilter(this);

        Document document = getDocument(); 

        // Only AbstractDocument offers setDocumentFilter, so any other document type gets no
        // filter.
        if(document instanceof AbstractDocument)
        {
            ((AbstractDocument)document).setDocumentFilter(documentFilter); 
        }
    }
    
    protected final void removeText(int startIndex, int subStringLength)
    {
        replaceText(startIndex, subStringLength, ""); 
    }
    
    protected final void insertText(int startIndex, String newString)
    {
        replaceText(startIndex, 0, newString);
    }
    
    protected final void replaceText(int startIndex, int subStringLength, String newString)
    {
        // Bad arguments are ignored silently, but an index past the text's end still throws from
        // substring.
        if(startIndex < 0 || subStringLength < 0 || newString == null )
        { 
            return; 
        }

        String prefix = ""; 
        if(startIndex > 0)
        {
            prefix = text.substring(0, startIndex); 
        }
        
        // Splices newString over the range; e.g. with text "abcd", replaceText(1, 2, "X") keeps
        // "a", adds "X" and keeps "d", giving "aXd".
        text = new StringBuffer().append(prefix)
                                .append(newString)
                                 .append(text.substring(startIndex + subStringLength)) 
                                  .toString(); 
    }
    
    protected final String maskText(String str)
    {

        if(str == null || "".equals(str))
        {
            return "";
        }

        // One maskChar per input char, so "abc" becomes "***"; null or empty input gives "".
        char[] masked = new char[str.length()];
        for (int i = 0; i < masked.length; i++)
        {
            masked[i] = maskChar;
        }

        return new String(masked); 
    }

    public final String getUnmaskedText()
    {
        return text; 
    }
}
