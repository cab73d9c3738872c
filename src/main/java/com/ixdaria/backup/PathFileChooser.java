package com.ixdaria.backup;

import javax.swing.JFileChooser;

/**
 * The file chooser the PathChooserPanels share (see PathChooserPanel.getChooser); each use sets
 * its title, directory and selection mode.
 */
class PathFileChooser extends JFileChooser
{
}
