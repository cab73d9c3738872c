/*
 * A JTable that gives every column a shared header renderer and every cell one shared data
 * renderer, with a custom header component and fixed row and header heights.
 */
package com.ixdaria.obc;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class
StyledTable
    extends JTable
{
    protected TableCellRenderer headerRenderer = new BorderedCellRenderer();
    protected TableCellRenderer cellRenderer = new BasePanel2();

    public
    StyledTable()
    {
        super();
        // Runs after the field initializers, so the header renderer already exists when
        // configureTable casts it to BorderedCellRenderer.
        initTable();
    }

    final private void
    configureTable()
    {
        setRowHeight( 17);
        setAutoCreateColumnsFromModel( true);
        getColumnModel().setColumnMargin( 0);
        setGridColor( ColorUtil.parseColor( "CECECE"));
        setShowVerticalLines( false);
        ( (BorderedCellRenderer)headerRenderer).setFixedHeight( 18);
    }

    final private void
    initTable()
    {
        try
        {
            configureTable();
        }
        catch( Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void
    createDefaultColumnsFromModel()
    {
        TableModel m = getModel();
        if ( m != null)
        {
            TableColumnModel cm = getColumnModel();
            // Clears every existing column, then adds one per model column with model index i, all
            // sharing headerRenderer; with a null model the columns are left as they are.
            while ( cm.getColumnCount() > 0)
            {
                cm.removeColumn( cm.getColumn( 0));
            }

            for ( int i = 0; i < m.getColumnCount(); i++)
            {
                TableColumn newCol = new TableColumn( i);
                newCol.setHeaderRenderer( headerRenderer);
                addColumn( newCol);
            }
        }
    }

    protected final JTableHeader createDefaultTableHeader()
    {
        return new GradientTableHeader( getColumnModel());
    }

    public final TableCellRenderer
    getCellRenderer( int row, int column)
    {
        // Row and column are ignored; setDataCellRenderer swaps the renderer for all cells at
        // once.
        return cellRenderer;
    }

    public final void
    setDataCellRenderer( TableCellRenderer r)
    {
        cellRenderer = r;
    }
}
