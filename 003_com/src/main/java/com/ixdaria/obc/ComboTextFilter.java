/*
 * Document filter that checks each remove, insert or replace against the owning PreBackupPanel
 * before letting it through. Each method first builds the text the field would hold after the
 * edit, then passes it to owner.validateName along with the name of the selected combo item, or
 * null when that item is not a NamedValue. If validation throws, the error message is shown and
 * the edit is turned into a no-op, so the text stays unchanged. Checks run only while
 * PreBackupPanel.isSuppressEvents(owner) returns true and the document is non-null; otherwise
 * every edit passes straight through.
 */
package com.ixdaria.obc;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

class ComboTextFilter extends DocumentFilter
{
    private final PreBackupPanel owner;

    ComboTextFilter( PreBackupPanel owner)
    {
        this.owner = owner;
    }


    public final void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
        Document doc = fb.getDocument();
        if (PreBackupPanel.isSuppressEvents( owner) && ( doc != null)) {
            try {
                Object selected = owner.commandCombo.getSelectedItem();
                String newText = buildText(doc, offset, length, "");
                // When the selected item is a NamedValue and the edited text equals its
                // description after trimming both sides, validation is skipped.
                if (!(selected instanceof NamedValue)) {
                    owner.validateName( null, newText);
                }
                else {
                    String desc = ((NamedValue)selected).getDescription();
                    if (!newText.trim().equals( desc.trim())) {
                        owner.validateName(((NamedValue)selected).getName(), newText);
                    }
                }
            }
            catch (Exception e) {
                PreBackupPanel.showError( owner, e.getMessage());
                // Removing zero characters leaves the document as it was, so a rejected deletion
                // has no effect.
                length = 0;
            }
        }
        super.remove(fb, offset, length);
    }


    public final void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs) throws BadLocationException {

        Document doc = fb.getDocument();
        if (PreBackupPanel.isSuppressEvents( owner) && ( doc != null)) {
            try {
                Object selected = owner.commandCombo.getSelectedItem();
                // Insertions are validated on every call, with no comparison against the selected
                // item's description.
                String name = (selected instanceof NamedValue) ? ((NamedValue)selected).getName() : null;
                owner.validateName( name, buildText(doc, offset, 0, text));
            }
            catch (Exception e) {
                PreBackupPanel.showError( owner, e.getMessage());
                // Inserting an empty string keeps the document unchanged when validation fails.
                text = "";
            }
        }
        super.insertString(fb, offset, text, attrs);
    }


    public final void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
        throws BadLocationException
    {
        Document doc = fb.getDocument();
        if (PreBackupPanel.isSuppressEvents( owner) && ( doc != null)) {
            try {
                Object selected = owner.commandCombo.getSelectedItem();
                String newText = buildText(doc, offset, length, text);
                if (!(selected instanceof NamedValue)) {
                    owner.validateName( null, newText);
                }
                else {
                    String desc = ((NamedValue)selected).getDescription();
                    // Unlike remove, this comparison is exact, so text that differs from the
                    // description only in leading or trailing spaces is still validated.
                    if (!newText.equals( desc)) {
                        owner.validateName(((NamedValue)selected).getName(), newText);
                    }
                }
            }
            catch (Exception e) {
                PreBackupPanel.showError( owner, e.getMessage());
                // Clearing both the length and the text makes the replace change nothing.
                length = 0;
                text = "";
            }
        }
        super.replace( fb, offset, length, text, attrs);
    }


    // Returns the document text as it would read after the edit is applied.
    private final String buildText(Document doc, int offset, int length, String text)
        throws BadLocationException
    {
        String before = doc.getText( 0, offset);
        String result = new StringBuffer().append( before).append( text).toString();
        // The tail is copied only when the edited span ends before the document end; for "backup"
        // with offset 2, length 2 and text "X", this gives "ba" + "X" + getText(4, 2) = "baXup".
        if ((offset + length) < doc.getLength()) {
            String after = doc.getText( (offset + length), (doc.getLength() - (offset + length)));
            result = new StringBuffer().append( result).append( after).toString();
        }
        return result;
    } /* buildText */
} /* ComboTextFilter */


/* ComboTextFilter.java */
