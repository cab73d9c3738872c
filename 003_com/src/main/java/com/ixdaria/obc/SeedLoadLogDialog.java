/*
 * Log dialog for the seed load utility, built on the overview dialog. It sets its title, then
 * supplies seed log entries and a seed log reader, each looked up through the server-mode context.
 */
package com.ixdaria.obc;

import java.awt.Dialog;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * 
 * <p>Title: SeedLoadLogDialog</p>
 * <p>Description: GUI implementation for SeedLoadLogger</p>
 */
public class SeedLoadLogDialog extends OverviewDialog {
	protected SeedLoadLogger loader = null;

	public SeedLoadLogDialog() {
		super(-1);
		this.init();
		// The no-argument form only selects the first inherited log entry, while the other
		// constructor loads the given plan's log at once.
		logSelector.setSelectedIndex(0);
	}

	public SeedLoadLogDialog(Dialog parent, String planId, String backupSetID, String excludedSetDIDs) {
		super(parent, -1);
		this.init();
		
		this.loadLog(planId, backupSetID, excludedSetDIDs);
	}

	private final void init() {
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private final void jbInit() {
		this.setTitle(UIRes.res.getMessage("BACKUP_SEED_LOAD_UTILITY_LOG"));
	}

	protected final LogReader getLoader() {
		return this.loader;
	}

	protected final int readSeedPage(Vector entries, int offset, int numEntries, String strNumEntries)
		throws IOException {
		// Delegates paging to the current reader, so initLoader must have set a non-null loader
		// before this runs.
		return this.loader.readEntries(entries, offset, numEntries,
				 strNumEntries);
	}

	// Returns null if the plan ID or the context is missing
	protected final List listSeedEntries(String planID) {
		BackupContext context = ServerMode.getContext();

		if ((planID == null) || "".equals(planID) || (context == null)) {
			return null;
		}

		return SeedLoadLogger.listEntries(planID ,context);
	}

	protected final void initLoader(String planID, String filename) {
		BackupContext context = ServerMode.getContext();

		// A null or empty plan ID or file name, or a missing context, resets the loader to null
		// instead of keeping the previous one.
		if ((planID == null) || "".equals(planID) ||
				(filename == null) || "".equals(filename) ||
				(context == null)) {
			this.loader = null;
		} else {
			this.loader = new SeedLoadLogger(planID, filename, context);
		}
	}

}
