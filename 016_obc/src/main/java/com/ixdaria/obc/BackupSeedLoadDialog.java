/*
 * A log-viewer dialog titled for the seed load utility that holds an optional SeedFileLoader built
 * from the current session context. setSeedPaths either builds the loader or clears it to null
 * when a path is empty or there is no context. loadSeedFiles calls the loader directly, so it
 * needs a non-null loader. listSeedFiles works without the loader and returns null under the same
 * empty-path or missing-context conditions.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

import java.awt.Dialog;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class BackupSeedLoadDialog extends LogViewerDialog
{
    protected SeedFileLoader seedLoader = null;

    public BackupSeedLoadDialog()
    {
        super(-1);
        init();

        // This constructor sets no seed location, so the loader stays null until setSeedPaths
        // runs. It starts on the first log entry.
        logComboBox.setSelectedIndex(0);
    }

    public BackupSeedLoadDialog(Dialog w, String seedDRV, String seedSourcePath, String seedTargetPath)
    {
        super(w, -1);
        init();

        setSeedLocation(seedDRV, seedSourcePath, seedTargetPath);
    }

    private final void init()
    {
        try
        {
            jbInit();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private final void jbInit()
    {
        setTitle(Messages.bundle.getString("BACKUP_SEED_LOAD_UTILITY_LOG"));
    }

    /**
     * Null until setSeedPaths succeeds, and null again whenever a later call gets an empty path or
     * finds no session context.
     */
    protected final FileIndexer getSeedLoader()
    {
        return seedLoader;
    }

    protected final int loadSeedFiles(Vector sourcePathList, int sourceDRIdx, int pathIdx, String targetPath) throws IOException
    {
        return seedLoader.loadFiles(sourcePathList, sourceDRIdx, pathIdx, targetPath);
    }

    protected final List listSeedFiles(String seedPath)
    {
        AppContext db = SessionHolder.getContext();
        // Null means no listing was attempted: the path was null or empty, or there is no session
        // context.
        if ((seedPath == null) || ("".equals(seedPath)) || (db == null))
            return null;
        return SeedFileLoader.listFiles(seedPath, db);
    }

    protected final void setSeedPaths(String seedSource, String seedTarget)
    {
        AppContext db = SessionHolder.getContext();

        if ((seedSource == null) || ("".equals(seedSource)) || (seedTarget == null) || ("".equals(seedTarget)) || (db == null))
            this.seedLoader = null;
        else
            this.seedLoader = new SeedFileLoader(seedSource, seedTarget, db);
    }

}
