/*
 * Loads images from class-path resources, first trying a "free."-prefixed variant when LoginGuard
 * reports the free edition and falling back to the plain name. The four background images load
 * together on the first call to any background getter. They stay cached until resetLoadTime clears
 * the timestamp, and the next getter call then reloads them.
 */
package com.ixdaria.obc;

import java.awt.Image;

import javax.swing.ImageIcon;

public class IconLoader
{
	/**
	 * -1 means not loaded; otherwise it holds the time of the last load in milliseconds.
	 */
	private static long loadTime = -1;

	private static Image generalBg = null;

	private static Image backupCtrlBg = null;

	private static Image restoreCtrlBg = null;

	private static Image mainCtrlBg = null;

	public final static void loadBackgrounds() {
		if (loadTime != -1)
			return;

		generalBg = null;
		backupCtrlBg = null;
		restoreCtrlBg = null;
		mainCtrlBg = null;

		// With backgrounds disabled, all four images stay null, yet loadTime is still set, so no
		// reload is tried.
		if (LoginGuard.isBackgroundEnabled()) {
			generalBg = getImage("/" + ServerMode.getImageName("generalBG.png"));
			backupCtrlBg = getImage("/" + ServerMode.getImageName("backupCtrlBG.png"));
			restoreCtrlBg = getImage("/" + ServerMode.getImageName("restoreCtrlBG.png"));
			mainCtrlBg = getImage("/" + ServerMode.getImageName("mainCtrlBG.png"));
		}

		loadTime = System.currentTimeMillis();
	}

	public final static ImageIcon getImageIcon(String imgFile) {
		if (imgFile == null || "".equals(imgFile))
			return null;

		// Names are taken relative to the /images/ resource folder, so a.png becomes
		// /images/a.png.
		return getIconByPath("/images/" + imgFile);
	}

	public final static ImageIcon getIconByPath(String imgFile) {
		if (imgFile == null || "".equals(imgFile))
			return null;

		ImageIcon ii = null;

		// The free variant puts "free." in front of the last path part. For example, /images/a.png
		// becomes /images/free.a.png.
		if (LoginGuard.isFreeEdition()) {
			String freeImgFile = "";
			int idx = imgFile.lastIndexOf("/");

			if (idx == -1) {
				freeImgFile = "free." + imgFile;
			} else {
				freeImgFile = imgFile.substring(0, idx + 1) + "free." + imgFile.substring(idx + 1);
			}

			ii = loadIcon(freeImgFile);
		}

		return (ii != null) ? ii : loadIcon(imgFile);
	}

	private final static ImageIcon loadIcon(String iconFile) {
		ImageIcon ii = null;

		try {
			ii = new ImageIcon(IconLoader.class.getResource(iconFile));
		} catch (Exception e) {
			// a missing resource gives no icon
		}

		if (ii != null)
			return ii;

		return null;
	}

	public final static Image getImage(String imgFile) {
		ImageIcon ii = getIconByPath(imgFile);

		return (ii != null) ? ii.getImage() : null;
	}

	public final static Image getGeneralBg() {
		loadBackgrounds();

		return generalBg;
	}

	public final static Image getBackupCtrlBg() {
		loadBackgrounds();

		return backupCtrlBg;
	}

	public final static Image getRestoreCtrlBg() {
		loadBackgrounds();

		return restoreCtrlBg;
	}

	public final static Image getMainCtrlBg() {
		loadBackgrounds();

		return mainCtrlBg;
	}

	public final static long getLoadTime() {
		return loadTime;
	}

	public final static void resetLoadTime() {
		loadTime = -1;
	}
}
