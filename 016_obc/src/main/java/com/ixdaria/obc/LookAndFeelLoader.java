/*
 * Supplies the Theme read from lookandfeel.xml in the session's home directory. get keeps the
 * first result in a static field and reuses it on later calls. load builds a new Theme on each
 * call and falls back to a default Theme when the context, home directory or file is missing or
 * parsing fails.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

import java.io.File;

public class LookAndFeelLoader
{
    private static Theme cached = null;

    public LookAndFeelLoader()
    {
    }

    public static final Theme get()
    {
        if (cached != null)
            return cached;
        cached = load();
        return cached;
    }

    /**
     * Never returns null. A missing context, home directory or file, or a parse error, yields a
     * default Theme.
     */
    public static final Theme load()
    {
        AppContext appContext = SessionHolder.getContext();
        if (appContext == null)
            return new Theme();
        File homeDir = appContext.getHomeDir();
        if (homeDir != null && homeDir.exists())
        {
            // The name goes through SessionHolder.getFileName, so the file actually opened can
            // differ from the plain name.
            File file = new File(homeDir, SessionHolder.getFileName("lookandfeel.xml"));
            if (file == null || !file.exists())
                return new Theme();
            Theme theme = null;
            try
            {
                theme = new Theme(file);
            }
            catch (Exception e)
            {
                // Only the message is printed; theme stays null here and is replaced by a default
                // Theme below.
                System.out.println(e.getMessage());
            }
            if (theme == null)
                theme = new Theme();
            return theme;
        }
        else
        {
            return new Theme();
        }
    }
}
