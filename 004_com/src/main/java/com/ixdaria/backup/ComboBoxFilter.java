/*
 * Filters edits to the combo box's editable text. While the owner is active, each filter method
 * works out the text the edit would leave behind and passes it to the owner's update, together
 * with the key of the selected item or null. The edit itself is then applied through the normal
 * DocumentFilter path. If working out or reporting that text throws, the owner shows the error and
 * the edit is reduced to nothing, so the document keeps its current text.
 */
package com.ixdaria.backup;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

class ComboBoxFilter extends DocumentFilter
{
	/**
	 * Combo box whose active state decides whether filtering happens at all; it also receives
	 * every update and error.
	 */
	private final FilterComboBox owner;

    ComboBoxFilter(FilterComboBox owner)
    {
    	this.owner = owner;
    }

    /**
     * Calls update only when no ScheduleTypeItem is selected, or when the trimmed result differs
     * from the item's trimmed text. A removal that changes only surrounding spaces therefore
     * reports nothing.
     */
    public final void remove(FilterBypass fb, int offset, int length) throws BadLocationException
    {
        Document  doc = fb.getDocument();
        
        if (FilterComboBox.isActive(this.owner) && doc != null)
        {
            try
            {
				Object selectedItem = this.owner.combo.getSelectedItem();
				String text = buildEditedText(doc, offset, length, "");
				
				if (!(selectedItem instanceof ScheduleTypeItem))
				{
					// invalid selection. no valid key
					
					this.owner.update(null, text);
				}
				else if (!text.trim().equals(((ScheduleTypeItem) selectedItem).getText().trim()))
				{
					// text changed. pass key of the selected item
					
	                this.owner.update(((ScheduleTypeItem) selectedItem).getKey(), text);
				}
            }
            catch (Exception exception)
            {
            	FilterComboBox.showError(this.owner, exception.getMessage());
                // A zero length makes the super.remove call below delete nothing.
                length = 0;
            }
        }

        super.remove(fb, offset, length);
    }

    /**
     * Unlike remove and replace, an active insert always calls update, passing the key if a
     * ScheduleTypeItem is selected and null otherwise.
     */
    public final void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException
    {
    	Document doc = fb.getDocument();
        
    	if (FilterComboBox.isActive(this.owner) && doc != null)
        {
            try
            {
				Object selectedItem = this.owner.combo.getSelectedItem();
				String key = ((selectedItem instanceof ScheduleTypeItem) ? ((ScheduleTypeItem) selectedItem).getKey() : null);
				
                this.owner.update(key, buildEditedText(doc, offset, 0, text));
            }
            catch (Exception exception)
            {
            	FilterComboBox.showError(this.owner, exception.getMessage());
                // An empty string makes the insert below a no-op.
                text = "";
            }
        }

        super.insertString(fb, offset, text, attr);
    }

    public final void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attr) throws BadLocationException
    {
        Document doc = fb.getDocument();
        
        if (FilterComboBox.isActive(this.owner) && doc != null)
        {
            try
            {
				Object selectedItem = this.owner.combo.getSelectedItem();
				String finalText = buildEditedText(doc, offset, length, text);

				if (!(selectedItem instanceof ScheduleTypeItem))
				{
					// invalid selection. no valid key

					this.owner.update(null, finalText);
				}
				else if (!finalText.equals(((ScheduleTypeItem) selectedItem).getText()))
				{
					// text changed. pass key of the selected item
					
	                this.owner.update(((ScheduleTypeItem) selectedItem).getKey(), finalText);
				}
            }
            catch (Exception exception)
            {
            	FilterComboBox.showError(this.owner, exception.getMessage());
                // With zero length and empty text, super.replace leaves the document unchanged.
                length = 0;
                text = "";
            }
        }

        super.replace(fb, offset, length, text, attr);
    }

    /**
     * Splices the edit into a copy of the document text. For "abcdef" with offset 2, length 3 and
     * text "X", the pieces are "ab" + "X" + "f", giving "abXf". The tail is added only when
     * offset+length is before the end of the document. An offset past the end makes getText throw
     * BadLocationException, which the callers' handlers catch.
     */
    private final String buildEditedText(Document doc, int offset, int length, String text) throws BadLocationException
    {
        String currentText = doc.getText(0, offset);
        currentText = currentText + text;

        if (offset + length < doc.getLength())
            currentText = currentText + doc.getText(offset + length, doc.getLength() - (offset + length));

        return currentText;
    }
}
