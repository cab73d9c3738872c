/*
 * Hosts a native control inside an AWT Canvas. addNotify asks the subclass to create the control
 * and keeps its pointer, a resize listener forwards the canvas size to it, and removeNotify,
 * dispose or finalize destroy it. While the control is unsupported or not active, paint draws a
 * yellow message instead. A static counter shared by all instances tracks live controls, with one
 * shared IJCom object created on the event dispatch thread and uninitialized when the count
 * returns to zero.
 */
package com.ixdaria.afc.jcom;

import com.ixdaria.backup.PlatformFlags;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

import javax.swing.SwingUtilities;

abstract class JComAxControl extends Canvas implements IDisposable {
	private static final String NOT_SUPPORTED =
		"[JComAxControl] '" + PlatformFlags.osName + " (" + PlatformFlags.osVersion + ")" + " not Supported";

	// Pointer to native control
	protected long lControlPtr = 0;

	/**
	 * Number of initCOMInEDT calls not yet matched by termCOMInEDT, read and written only under
	 * the class lock.
	 */
	private static int iNumOfSubclassInstances = 0;

	/**
	 * Shared COM support object, created lazily on the event dispatch thread and cleared when the
	 * last instance terminates.
	 */
	private static IJCom ijcomAxControl = null;

	public JComAxControl() {
		addComponentListener(createComponentListener());

		font = new Font("Dialog", Font.BOLD, 12);
		setFont(font);
		setBackground(Color.black);
	}

	public abstract boolean isSupported();

	public final void paint(Graphics g1) {
		super.paint(g1);

		if (!isSupported() || !isStartedOK()) {
			Graphics2D g2 = (Graphics2D) g1;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			int w = getWidth();
			int h = getHeight();

			FontRenderContext frc = g2.getFontRenderContext();
			String s = getNotSupportedMsg();
			LineMetrics lm = font.getLineMetrics(s, frc);
			float fh = lm.getAscent();
			float fd = lm.getDescent();
			float sw = (float) font.getStringBounds(s, frc).getWidth();
			float x = (w - sw) / 2;
			// The baseline is half the ascent below the middle, raised by the descent: with height
			// 100, ascent 12 and descent 3, y is (12 + 100) / 2 - 3 = 53.
			float y = (fh + h) / 2 - fd;

			g2.setPaint(Color.yellow);
			g2.drawString(s, x, y);
		}
	}

	// ------------ Initialization -------------------------------------------

	public String getNotSupportedMsg() {
		return NOT_SUPPORTED;
	}

	protected abstract void subclassNativePeer(long l);

	protected abstract void unsubclassNativePeer(long l);

	protected abstract long createControl();

	protected abstract void destroyControl(long controlPtr);

	public void addNotify() {
		super.addNotify();

		if (!isSupported())
			return;

		// The instance is counted before createControl, so a failed creation must be balanced by
		// termCOMInEDT below.
		initCOMInEDT();

		lControlPtr = createControl();

		if (!isActive())
			termCOMInEDT();
	}

	public final boolean isStartedOK() {
		return isActive();
	}

	public final boolean isActive() {
		// Zero, or any negative value returned by createControl, counts as not active.
		return lControlPtr > 0;
	}

	public final void removeNotify() {
		// Runs dispose before super.removeNotify, so the native control is destroyed while the
		// peer still exists.
		dispose();
		super.removeNotify();
	}

	public void dispose() {
		if (!isSupported() || !isActive())
			return;

		destroyControl(lControlPtr);
		// Clearing the pointer makes later dispose calls, such as the one from finalize, return
		// early, so destroyControl runs once per created control.
		lControlPtr = 0;

		termCOMInEDT();
	}

	protected final void finalize() throws Throwable {
		try {
			dispose();
		} finally {
			super.finalize();
		}
	}

	// ------------ Resize Handling ------------------------------------------

	/**
	 * Overrides this method to resize the control to match its JComponent wrapper
	 */
	protected abstract void resizeControl(long lControlPtr, int x, int y, int width, int height);

	final protected ComponentListener createComponentListener() {
		return new ComponentHandler();
	}

	final private class ComponentHandler extends ComponentAdapter {
		public void componentResized(ComponentEvent evt) {
			if (!isActive())
				return;

			// The control fills the canvas from its origin; events before creation or after
			// disposal are ignored.
			resizeControl(lControlPtr, 0, 0, getWidth(), getHeight());
		}
	}

	// ------------- COM Related Operations -----------------------------------

	/**
	 * Inits the COM support object on EDT
	 */
	private final synchronized void initCOMInEDT() {
		synchronized (JComAxControl.class) {
			// The count rises even when the shared object already exists, so every init is matched
			// by exactly one term.
			iNumOfSubclassInstances++;

			if (ijcomAxControl != null)
				return;
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized (JComAxControl.class) {
					if (ijcomAxControl == null && iNumOfSubclassInstances > 0) {
						// Rechecked under the lock on the EDT: no duplicate object when several
						// inits are queued, and none if every instance terminated before this task
						// ran.
						ijcomAxControl = new IJCom.Impl();
					}
				}
			}
		});
	}

	/**
	 * Uninits the COM support object
	 */
	private final synchronized void termCOMInEDT() {
		synchronized (JComAxControl.class) {
			iNumOfSubclassInstances--;
			// Only the last instance releases the object; if creation is still queued, the zero
			// count stops that queued task from creating it.
			if (iNumOfSubclassInstances > 0 || ijcomAxControl == null)
				return;

			// Uninitialize on the EDT
			if (SwingUtilities.isEventDispatchThread()) {
				ijcomAxControl.uninitialize();
				ijcomAxControl = null;
			} else {
				// Off the EDT the release is queued and rechecked, so an instance that registers
				// in between keeps the object alive.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						synchronized (JComAxControl.class) {
							if (iNumOfSubclassInstances > 0 || ijcomAxControl == null)
								return;
							ijcomAxControl.uninitialize();
							ijcomAxControl = null;
						}
					}
				});
			}
		}
	}

	private Font font;
}
