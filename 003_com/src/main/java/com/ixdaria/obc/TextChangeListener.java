package com.ixdaria.obc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Forwards text edits to onPasswordEdit, but only while the panel's updating flag is set; edits
 * made at other times are ignored.
 */
class TextChangeListener implements DocumentListener
{
  private final MsSqlLoginPanel msSqlLoginPanel;
  
  TextChangeListener( MsSqlLoginPanel msSqlLoginPanel )
  {
    this.msSqlLoginPanel = msSqlLoginPanel;
  }

  public final void insertUpdate( DocumentEvent e )
  {
    if( msSqlLoginPanel.updating )
    {
      msSqlLoginPanel.onPasswordEdit( e );
    } // end if( updating )
  } // end public final void insertUpdate( DocumentEvent e )

  
  public final void removeUpdate( DocumentEvent e )
  {
    if( msSqlLoginPanel.updating )
    {
      msSqlLoginPanel.onPasswordEdit( e );
    } // end if( updating )
  } // end public final void removeUpdate( DocumentEvent e )

  
  /**
   * Attribute-only changes, which carry no text edit, are ignored.
   */
  public final void changedUpdate( DocumentEvent e )
  {
  } // end public final void changedUpdate( DocumentEvent e )
    
} // end class TextChangeListener
