/*
 * Checks edits to the filter combo's text before they are applied. Each remove, insert or replace
 * first builds the text the document would hold afterwards and passes it to the owner's
 * validateFilterName. Checks run only while the owner's ignoreEvents flag is true and the document
 * is non-null. If validation throws, the message goes to dispatchMessage and the edit is reduced
 * to a no-op, so rejected text never reaches the document.
 */
package com.ixdaria.obc;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

class ComboDocumentFilter extends DocumentFilter
{
  private final FilterListPanel owner;

  ComboDocumentFilter(FilterListPanel owner)
  {
    this.owner = owner;
  }

  public final void remove(DocumentFilter.FilterBypass bypass, int offset, int length)
    throws BadLocationException
  {
    Document document = bypass.getDocument();
    if ((this.owner.ignoreEvents) && (document != null))
      try
      {
        Object selected = this.owner.filterCombo.getSelectedItem();
        String text = buildText(document, offset, length, "");
        // With no NamedValue selected, the text is validated under a null name. With one selected,
        // validation is skipped when the trimmed text equals the trimmed description.
        if (!(selected instanceof NamedValue))
          this.owner.validateFilterName(null, text);
        else if (!text.trim().equals(((NamedValue)selected).getDescription().trim()))
          this.owner.validateFilterName(((NamedValue)selected).getName(), text);
      }
      catch (Exception e)
      {
        FilterListPanel.dispatchMessage(this.owner, e.getMessage());
        // A zero length makes the following super.remove change nothing.
        length = 0;
      }
    super.remove(bypass, offset, length);
  }

  public final void insertString(DocumentFilter.FilterBypass bypass, int offset, String insert, AttributeSet attrs)
    throws BadLocationException
  {
    Document document = bypass.getDocument();
    if ((this.owner.ignoreEvents) && (document != null))
      try
      {
        Object selected = this.owner.filterCombo.getSelectedItem();
        // Insertions are always validated, under the selected item's name or under null.
        String filterName = selected instanceof NamedValue ? ((NamedValue)selected).getName() : null;
        String text = buildText(document, offset, 0, insert);
        this.owner.validateFilterName(filterName, text);
      }
      catch (Exception e)
      {
        FilterListPanel.dispatchMessage(this.owner, e.getMessage());
        insert = "";
      }
    super.insertString(bypass, offset, insert, attrs);
  }

  public final void replace(DocumentFilter.FilterBypass bypass, int offset, int length, String insert, AttributeSet attrs)
    throws BadLocationException
  {
    Document document = bypass.getDocument();
    if ((this.owner.ignoreEvents) && (document != null))
      try
      {
        Object selected = this.owner.filterCombo.getSelectedItem();
        String text = buildText(document, offset, length, insert);
        // The branch choice matches remove, but here the description comparison is untrimmed, so
        // text that differs from the description only in spaces is still validated.
        if (!(selected instanceof NamedValue))
          this.owner.validateFilterName(null, text);
        else if (!text.equals(((NamedValue)selected).getDescription()))
          this.owner.validateFilterName(((NamedValue)selected).getName(), text);
      }
      catch (Exception e)
      {
        FilterListPanel.dispatchMessage(this.owner, e.getMessage());
        length = 0;
        insert = "";
      }
    super.replace(bypass, offset, length, insert, attrs);
  }

  /**
   * Joins the text before offset, then insert, then the text after offset + length. For example,
   * document "abcd" with offset 1, length 2 and insert "X" gives "a" + "X" + "d" = "aXd". The tail
   * is read only when characters remain past the replaced range.
   */
  private final String buildText(Document document, int offset, int length, String insert)
    throws BadLocationException
  {
    String text = document.getText(0, offset);
    text = text + insert;
    if (offset + length < document.getLength())
      text = text + document.getText(offset + length, document.getLength() - (offset + length));
    return text;
  }
}
