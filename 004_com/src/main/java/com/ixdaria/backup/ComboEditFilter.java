/*
 * Checks the text that an edit in the owning FilterPanel's combo editor would produce before
 * letting the edit through. Each of remove, insertString and replace builds the resulting full
 * text with buildText. It passes that text to owner.validateName, together with the selected
 * ScheduleTypeItem's id, or null when the selection is not such an item. Checking runs only while
 * owner.suppressEvents is true. If validation throws, the message goes to
 * FilterPanel.dispatchError and the edit is turned into a no-op before the superclass applies it.
 */
package com.ixdaria.backup;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

class ComboEditFilter extends DocumentFilter
{
  private final FilterPanel owner;

  ComboEditFilter(FilterPanel owner)
  {
    this.owner = owner;
  }

  public final void remove(DocumentFilter.FilterBypass fb, int offset, int length)
    throws BadLocationException
  {
    Document doc = fb.getDocument();

    if (owner.suppressEvents && doc != null)
    {
      try
      {
        Object selected = owner.filterCombo.getSelectedItem();
        String newText = buildText(doc, offset, length, "");

        // remove compares trimmed text, so deleting only leading or trailing spaces from the
        // selected item's display text skips validation. replace below compares exactly.
        if (!(selected instanceof ScheduleTypeItem))
          owner.validateName(null, newText);
        else if (!newText.trim().equals(((ScheduleTypeItem) selected).getDisplayText().trim()))
          owner.validateName(((ScheduleTypeItem) selected).getId(), newText);
      }
      catch (Exception e)
      {
        FilterPanel.dispatchError(owner, e.getMessage());
        // A zero length makes super.remove delete nothing, so a rejected deletion leaves the
        // document unchanged.
        length = 0;
      }
    }

    super.remove(fb, offset, length);
  }

  public final void insertString(DocumentFilter.FilterBypass fb, int offset, String string,
                           javax.swing.text.AttributeSet attr)
    throws javax.swing.text.BadLocationException
  {
    Document doc = fb.getDocument();

    if (owner.suppressEvents && doc != null)
    {
      try
      {
        Object selected = owner.filterCombo.getSelectedItem();
        String name = (selected instanceof ScheduleTypeItem) ? ((ScheduleTypeItem) selected).getId()
                                                            : null;

        owner.validateName(name, buildText(doc, offset, 0, string));
      }
      catch (Exception e)
      {
        FilterPanel.dispatchError(owner, e.getMessage());
        // Inserting an empty string leaves the document as it was.
        string = "";
      }
    }

    super.insertString(fb, offset, string, attr);
  }

  public final void replace(DocumentFilter.FilterBypass fb, int offset, int length, String string,
                      AttributeSet attrs)
    throws BadLocationException
  {
    Document doc = fb.getDocument();

    if (owner.suppressEvents && doc != null)
    {
      try
      {
        Object selected = owner.filterCombo.getSelectedItem();
        String newText = buildText(doc, offset, length, string);

        // user changed Text on original/initial ScheduleTypeItem
        if (!(selected instanceof ScheduleTypeItem))
          owner.validateName(null, newText);
        else if (!newText.equals(((ScheduleTypeItem) selected).getDisplayText()))
          owner.validateName(((ScheduleTypeItem) selected).getId(), newText);
      }
      catch (Exception e)
      {
        FilterPanel.dispatchError(owner, e.getMessage());
        length = 0;
        // Both are cleared so the replace neither removes nor inserts anything.
        string = "";
      }
    }

    super.replace(fb, offset, length, string, attrs);
  }

  /**
   * Joins the text before offset, the new string, and the text after offset+length. For "Weekly"
   * with offset 2, length 3 and "X", this gives "We" + "X" + "y" = "WeXy". The check at 259 skips
   * the tail when the edit reaches the end of the document.
   */
  private final String buildText(Document doc, int offset, int length, String string)
    throws BadLocationException
  {
    String newText = doc.getText(0, offset);
    newText += string;
    if (offset + length < doc.getLength())
    {
      newText += doc.getText(offset + length, doc.getLength() - (offset + length));
    }
    return newText;
  }
}
