/*
 * Builds a decrypter panel for virtual machine backups: the parent constructor builds the panel,
 * and then a JMSVMTreeDecrypter tree is swapped in and only the as-of-time choice is offered.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.BorderLayout;

public class JMSVMDecrypter extends JFileDecrypter
{
    public JMSVMDecrypter(boolean isCalendar)
    {
        super(isCalendar);
        replaceTreeExplorer();
    }

    protected void replaceTreeExplorer()
    {
        jFolderPanel.remove(jFolderTreeExplorer);

        // replace jFolderTreeExplorer
        jFolderTreeExplorer = new JMSVMTreeDecrypter();
        jFolderTreeExplorer.setBorder(null);
        jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);
        // The new tree starts without treeListener, so without this line its tree events would not
        // reach the panel.
        jFolderTreeExplorer.addTreeListener(treeListener);

        // All-time is hidden, so as-of-time must be preselected.
        jAsOfTimeRadioButton.setChosen(true);
        jAllTimeRadioButton.setVisible(false);
    }

}
