/*
 * Tiled image panel that acts as a button: each click that reaches onClick runs the primary action
 * of the BackupHomeWindow that owns it.
 */
package com.ixdaria.obc;

import java.awt.Image;
import java.awt.event.MouseEvent;

class ImageClickButton extends TiledImagePanel
{
    private final BackupHomeWindow owner;

    ImageClickButton(BackupHomeWindow owner, Image image)
    {
        super(image);
        this.owner = owner;
    }

    /**
     * @see com.ixdaria.obc.TiledImagePanel#onClick(MouseEvent)
     */
    public final void onClick(MouseEvent e)
    {
        owner.runPrimaryAction();
    }

}
