package com.ixdaria.obc;

import java.awt.Image;
import java.awt.event.MouseEvent;

class ImageMouseHandler extends TiledImagePanel
{
    private final BackupHomeWindow owner;

    /**
     * @param owner parent container for this image
     * @param image Image
     */
    ImageMouseHandler(BackupHomeWindow owner, Image image)
    {
        super(image);
        this.owner = owner;
    }

    public final void onMouseClick(MouseEvent e)
    {
        BackupHomeWindow.invokeOpenWizard(owner);
    }
}
