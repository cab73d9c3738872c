package com.ixdaria.obc;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

class ComboDocumentFilter extends DocumentFilter
{
  private final FilterListPanel owner;

  ComboDocumentFilter(FilterListPanel paramFilterListPanel)
  {
    this.owner = paramFilterListPanel;
  }

  public final void remove(DocumentFilter.FilterBypass paramFilterBypass, int paramInt1, int paramInt2)
    throws BadLocationException
  {
    Document localDocument = paramFilterBypass.getDocument();
    if ((this.owner.ignoreEvents) && (localDocument != null))
      try
      {
        Object localObject = this.owner.filterCombo.getSelectedItem();
        String str = buildText(localDocument, paramInt1, paramInt2, "");
        if (!(localObject instanceof NamedValue))
          this.owner.validateFilterName(null, str);
        else if (!str.trim().equals(((NamedValue)localObject).getDescription().trim()))
          this.owner.validateFilterName(((NamedValue)localObject).getName(), str);
      }
      catch (Exception localException)
      {
        FilterListPanel.dispatchMessage(this.owner, localException.getMessage());
        paramInt2 = 0;
      }
    super.remove(paramFilterBypass, paramInt1, paramInt2);
  }

  public final void insertString(DocumentFilter.FilterBypass paramFilterBypass, int paramInt, String paramString, AttributeSet paramAttributeSet)
    throws BadLocationException
  {
    Document localDocument = paramFilterBypass.getDocument();
    if ((this.owner.ignoreEvents) && (localDocument != null))
      try
      {
        Object localObject = this.owner.filterCombo.getSelectedItem();
        String str1 = localObject instanceof NamedValue ? ((NamedValue)localObject).getName() : null;
        String str2 = buildText(localDocument, paramInt, 0, paramString);
        this.owner.validateFilterName(str1, str2);
      }
      catch (Exception localException)
      {
        FilterListPanel.dispatchMessage(this.owner, localException.getMessage());
        paramString = "";
      }
    super.insertString(paramFilterBypass, paramInt, paramString, paramAttributeSet);
  }

  public final void replace(DocumentFilter.FilterBypass paramFilterBypass, int paramInt1, int paramInt2, String paramString, AttributeSet paramAttributeSet)
    throws BadLocationException
  {
    Document localDocument = paramFilterBypass.getDocument();
    if ((this.owner.ignoreEvents) && (localDocument != null))
      try
      {
        Object localObject = this.owner.filterCombo.getSelectedItem();
        String str = buildText(localDocument, paramInt1, paramInt2, paramString);
        if (!(localObject instanceof NamedValue))
          this.owner.validateFilterName(null, str);
        else if (!str.equals(((NamedValue)localObject).getDescription()))
          this.owner.validateFilterName(((NamedValue)localObject).getName(), str);
      }
      catch (Exception localException)
      {
        FilterListPanel.dispatchMessage(this.owner, localException.getMessage());
        paramInt2 = 0;
        paramString = "";
      }
    super.replace(paramFilterBypass, paramInt1, paramInt2, paramString, paramAttributeSet);
  }

  private final String buildText(Document paramDocument, int paramInt1, int paramInt2, String paramString)
    throws BadLocationException
  {
    String str = paramDocument.getText(0, paramInt1);
    str = str + paramString;
    if (paramInt1 + paramInt2 < paramDocument.getLength())
      str = str + paramDocument.getText(paramInt1 + paramInt2, paramDocument.getLength() - (paramInt1 + paramInt2));
    return str;
  }
}
