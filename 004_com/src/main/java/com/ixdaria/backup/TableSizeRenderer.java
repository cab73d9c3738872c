/*
 * Renders BaseTreeNode rows of a JTable. Column 0 comes from the inherited createNodeLabel; column
 * 1 shows the total space and column 2 the used space of the filesystem holding the node's File
 * user object, formatted with DateFormatter.formatSize. One HeightLabel is shared by the size
 * cells and the fallback, so each call reconfigures it fully before returning it. Values that are
 * not nodes, and columns past 2, get that label with empty text.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.ui.FontDefaults;
import com.ixdaria.ani.fsutil.FileSystemStat;

import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class TableSizeRenderer extends BaseTableRenderer implements TableCellRenderer
{
   HeightLabel label;

   protected TableSizeRenderer()
   {
     label = new HeightLabel();
   }

   public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                  boolean hasFocus, int row, int column)
   {
     Component component = null;
     Font font = null;

     if (value instanceof BaseTreeNode)
     {
       // A null table falls back to the default font.
       font = (table == null ? FontDefaults.DEFAULT_FONT : table.getFont());

       if (column == 0)
       {
         component = createNodeLabel((BaseTreeNode) value, font, hasFocus);
       }
       else
       {
         if (column == 1)
           component = createTotalSizeLabel((BaseTreeNode) value, font);
         else if (column == 2)
           component = createUsedSizeLabel((BaseTreeNode) value, font);
       }
     }

     // fall back to an empty label
     if (component == null)
     {
       // Text and tooltip are both reset so a previous cell's size does not show through the
       // shared label.
       label.setText("");
       label.setToolTipText("");
       component = label;
     }

     return component;
   }

   protected final JLabel createTotalSizeLabel(BaseTreeNode node, Font font)
   {
     font = (font == null ? FontDefaults.DEFAULT_FONT : font);

     String msg = getTotalSizeText(node);

     label.setFont(font);
     label.setHorizontalAlignment(SwingConstants.RIGHT);
     label.setText(msg);
     // Empty text gives a null tooltip, which stops a blank tooltip from appearing.
     label.setToolTipText("".equals(msg) ? null : msg);

     return label;
   }
  
   protected final String getTotalSizeText(BaseTreeNode node)
   {
     String msg = "";
  
     // An IOException from FileSystemStat leaves msg empty, so the cell is blank with no tooltip.
     try
     {
       Object o = node.getUserObject();
  
       if (o instanceof File)
       {
         FileSystemStat stat = FileSystemStat.getInstance();
  
         msg = DateFormatter.formatSize(stat.getTotalSpace(((File) o).getPath()));
       }
     }
     catch (IOException ex)
     {}
  
     return msg;
   }

   protected final JLabel createUsedSizeLabel(BaseTreeNode node, Font font)
   {
     font = (font == null ? FontDefaults.DEFAULT_FONT : font);
  
     String msg = getUsedSizeText(node);
  
     label.setFont(font);
     label.setHorizontalAlignment(SwingConstants.RIGHT);
     label.setText(msg);
     label.setToolTipText("".equals(msg) ? null : msg);
  
     return label;
   }
  
   protected final String getUsedSizeText(BaseTreeNode node)
   {
     String msg = "";
  
     try
     {
       Object o = node.getUserObject();
  
       if (o instanceof File)
       {
         String path = ((File) o).getPath();
         FileSystemStat stat = FileSystemStat.getInstance();
  
         // Used space is total minus free, read in two separate calls: 500 GB total and 120 GB
         // free gives 380 GB.
         msg = DateFormatter.formatSize(stat.getTotalSpace(path) - stat.getFreeSpace(path));
       }
     }
     catch (IOException ex)
     {}
  
     return msg;
   }
}
