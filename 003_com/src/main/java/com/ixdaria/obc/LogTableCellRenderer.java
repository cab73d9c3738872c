/*
 * Renders log table cells for LogMessage values after the superclass has prepared the component.
 * Column 0 shows an icon chosen from the message description, column 1 shows the value text,
 * column 2 shows the label text, and other columns are cleared. Icons are loaded once per class
 * from classpath images; the tooltip texts are loaded per instance from UIRes.
 */
package com.ixdaria.obc;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;

public class LogTableCellRenderer extends BasePanel2
{
    protected static final Icon infoIcon = new ImageIcon( LogTableCellRenderer.class.getResource( "/images/msgtype16_info.png" ) ) ;

    protected static final Icon warnIcon = new ImageIcon( LogTableCellRenderer.class.getResource( "/images/msgtype16_warn.png" ) ) ;

    protected static final Icon errorIcon = new ImageIcon( LogTableCellRenderer.class.getResource( "/images/msgtype16_erro.png" ) ) ;

    protected String infoText = UIRes.res.getMessage( "INFORMATION" );

    protected String warningText = UIRes.res.getMessage( "WARNING" );

    protected String errorText = UIRes.res.getMessage( "ERROR" );

    public final Component getTableCellRendererComponent( JTable table,
                                                          Object value,
                                                          boolean isSelected,
                                                          boolean hasFocus,
                                                          int row,
                                                          int column )
    {
        Component component = super.getTableCellRendererComponent(
            table,
            value,
            isSelected,
            hasFocus,
            row,
            column
        );

        // The component is returned as the superclass prepared it when it is not a BasePanel2 or
        // the value is not a LogMessage, for example a null value.
        if( !( component instanceof BasePanel2 ) || !( value instanceof LogMessage ) )
        {
            return component;
        }

        if( 0 == column )
        {
            renderLevelCell( (BasePanel2) component, (LogMessage) value );
        }
        else if( 1 == column )
        {
            renderSummaryCell( (BasePanel2) component, (LogMessage) value );
        }
        else if( 2 == column )
        {
            renderTextCell( (BasePanel2) component, (LogMessage) value );
        }
        else
        {
            ( (BasePanel2) component ).setIcon( null );
            ( (BasePanel2) component ).setText( null );
            ( (BasePanel2) component ).setToolTipText( null );
        }

        return component;
    }

    public final void renderLevelCell( BasePanel2 component, LogMessage logMessage )
    {
        // Does nothing when either argument is null; the same guard is used in the summary and
        // text renderers.
        if( null == component || null == logMessage )
        {
            return;
        }

        component.setHorizontalAlignment( 0 );
        // The text is cleared so that only the icon and the tooltip mark the level.
        component.setText( null );

        String level = logMessage.description;

        // Matches the "[erro]" and "[warn]" level strings that BackupTask2 uses. Any other
        // description, including null, gets the info icon, because equals is called on the
        // literal.
        if( "[erro]".equals( level ) )
        {
            component.setIcon( errorIcon );
            component.setToolTipText( errorText );
        }
        else if( "[warn]".equals( level ) )
        {
            component.setIcon( warnIcon );
            component.setToolTipText( warningText );
        }
        else
        {
            component.setIcon( infoIcon );
            component.setToolTipText( infoText );
        }
    }

    public final void renderSummaryCell( BasePanel2 component, LogMessage logMessage )
    {
        if( null == component || null == logMessage )
        {
            return;
        }

        component.setHorizontalAlignment( 10 );
        component.setIcon( null );
        // The same string is used for text and tooltip, so cut-off text can still be read in full.
        component.setText( logMessage.value );
        component.setToolTipText( logMessage.value );
    }

    public final void renderTextCell( BasePanel2 component, LogMessage logMessage )
    {
        if( null == component || null == logMessage )
        {
            return;
        }

        component.setHorizontalAlignment( 0 );
        component.setIcon( null );
        component.setText( logMessage.label );
        component.setToolTipText( logMessage.label );
    }
}
