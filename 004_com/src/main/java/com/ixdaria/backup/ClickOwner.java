/*
 * Builds a panel holding a Flash player above a clickable banner bar. Mouse handlers go on both,
 * and the banner rotation is started. A system property can turn all of this off, leaving an empty
 * transparent panel. The constructor lays out children, wires listeners and rotation, and starts
 * the player's COM layer when supported. stopFlash, refreshAd and openUrl then act on that shared
 * state.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.jcom.JComFlashPlayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class ClickOwner
    extends JPanel
{
    /**
     * Read once at class load, and the match is case-insensitive. When true, initLayout adds no
     * children, the constructor skips listeners, rotation and COM setup, and stopFlash and
     * refreshAd return at once.
     */
    private final static boolean adDisabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.ui.component.panel.JAdPanel.disableAd"));

    Color backgroundColor = ColorUtil.fromHex("CECECE");
    AdBannerLoader adRotator = new AdBannerLoader(this);
    String linkUrl = "";
    JComFlashPlayer flashPlayer = new JComFlashPlayer();
    boolean adShown = false;
    BorderLayout outerLayout = new BorderLayout();
    JPanel contentPanel = new JPanel();
    BorderLayout contentLayout = new BorderLayout();
    JPanel flashPanel = new JPanel();
    BorderLayout flashLayout = new BorderLayout();
    JLabel statusLabel = new JLabel();
    AdBannerBar adBanner = new AdBannerBar();

    public ClickOwner()
    {
        try
        {
            initLayout();
            if (adDisabled)
            {
                return;
            }
            initListeners();
            // COM is started only if the player reports support, and stopFlash checks the same
            // condition before terminating it.
            if (flashPlayer.isSupported() == true)
            {
                flashPlayer.initCOM();
            }
            // This reverses initLayout, which hid the status label; the label is shown and the
            // Flash area hidden until something else changes them.
            statusLabel.setVisible(true);
            flashPanel.setVisible(false);
        }
        catch (Exception ex)
        {
            // A failure anywhere in setup is only printed, so the panel may be left partly built.
            ex.printStackTrace();
        }
    }
    public final void stopFlash()
    {
        if (adDisabled)
        {
            return;
        }
        if (flashPlayer.isSupported() == true && flashPlayer != null)
        {
            flashPlayer.termCOM();
        }
    }
    final private void initLayout()
    {
        setLayout(outerLayout);
        setOpaque(false);
        if (adDisabled)
        {
            return;
        }

        contentPanel.setLayout(contentLayout);
        contentPanel.setOpaque(false);
        // Sized to a 468x60 area; the banner below it gets 468x18 in initListeners.
        contentPanel.setPreferredSize(new Dimension(468, 60));

        add(contentPanel, BorderLayout.CENTER);
        add(adBanner, BorderLayout.SOUTH);

        statusLabel.setVisible(false);
        contentPanel.add(statusLabel, BorderLayout.NORTH);

        flashPanel.setLayout(flashLayout);
        flashPanel.add(flashPlayer, BorderLayout.CENTER);
        contentPanel.add(flashPanel, BorderLayout.CENTER);

    }

    final private void initListeners()
    {
        contentPanel.addMouseListener(new MouseClickHandler(this));
        contentPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        adBanner.setPreferredSize(new Dimension(468, 18));

        adBanner.addMouseListener(new ItemClickAdapter(this));
        adBanner.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        adBanner.setBackground(Color.white);
        adBanner.setBorderColor(backgroundColor);

        startRotation();
    }
    final private void startRotation()
    {
       // active adRotatation
       adRotator.start();
    }

    final public void refreshAd()
    {
        if (adDisabled)
        {
            return;
        }
        // Clears the banner first, then halts the rotator.
        adBanner.reset();
        adRotator.stopRotation();
    }

    final private void openUrl(String path)
    {
        // Null or empty paths are ignored. Only Windows and Mac OS X get a handler, and any
        // failure to launch is swallowed.
        if ( (!(path == null)) && (!("".equals(path))))
        {
            try
            {
                if (PlatformFlags.isWindows)
                {
                    Runtime.getRuntime().exec(
                        "rundll32 url.dll,FileProtocolHandler " + path);
                }
                else if (PlatformFlags.isMac)
                { // MAC OSX
                    Runtime.getRuntime().exec(new String[]
                                              {"/usr/bin/open", path});
                }
            }
            catch (Throwable t)
            {
            }
        }
    }

}
