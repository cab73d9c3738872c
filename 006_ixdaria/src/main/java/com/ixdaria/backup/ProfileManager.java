/*
 * Downloads the user's backup profile from the server, applies it to the application context and,
 * outside server mode, saves the returned password and profile locally before applying backup
 * sets, function area and default settings. Static helpers keep a home.txt list of home
 * directories in a base directory: readHomeList returns raw lines, readHomeEntries turns them into
 * contexts, writeHomeList rewrites the file, and registerHome combines them so a home appears
 * once, at the end.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.CoreConstants;
import com.ixdaria.obc.core.bset.file.BackupFileException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ProfileManager extends BaseBackupTask
{
    private static final String PROFILE_PATH = "config" + File.separator + "Profile.sys";
    /**
     * Profile selector handed to GetProfileCmd; null when built with the one-argument constructor.
     */
    private String profileName;

    public ProfileManager(AppContext cntx)
    {
        this(cntx, null);
    }

    public ProfileManager(AppContext cntx, String profileURI)
    {
        super(cntx);
        profileName = profileURI;
    }

    public synchronized void fetchProfile() throws CommandException, NotLoggedInException, InvalidPasswordException,
        AccountSuspendedException, AccountExpiredException, ServerNotFoundException, LicenseException,
        NoSuchUserException, ClientVersionException, ProfileNotFoundException, IOException
    {
        InputStream backupProfileInputStream = null;
        try
        {
            // Server mode or a logged-in context passes, and so does any run on Windows or Mac.
            if (!(context.isServerMode() || context.isLoggedIn())
                && !(AppConfig.IS_WINDOWS || AppConfig.IS_MAC))
            {
                throw new NotLoggedInException();
            }

            BackupSetConnection backupSetConnection = context.getConnection();

            String username = backupSetConnection.getUsername();
            String password = backupSetConnection.getPassword();

            // Outside server mode the server is located for this user before the profile is
            // requested.
            if (!context.isServerMode())
                ServerLocator.locateServer(context, username);

            GetProfileCmd getBkupProfileCmd = new GetProfileCmd(context, username, password, profileName);

            AppLog.log("GetProfile", "Login: " + username);

            backupProfileInputStream = getBkupProfileCmd.execute();

            ProfileData profileData = new ProfileData(context, backupProfileInputStream);
            // The profile is stored and applied before the status check, so a removed user still
            // has it applied but nothing is saved locally.
            context.setProfile(profileData);
            context.applyProfile(profileData);

            if (profileData.getStatus().equals("USER-REMOVED"))
                return;

            if (!context.isServerMode())
            {
                // The server's password replaces the saved one when they differ; otherwise the
                // connection is saved only if its file does not exist yet.
                if (!password.equals(profileData.getPassword()))
                {
                    backupSetConnection.setPassword(profileData.getPassword());
                    backupSetConnection.save();
                }
                else if (!backupSetConnection.getFile().exists())
                {
                    backupSetConnection.save();
                }


                File rprofile = context.getProfileFile();
                File parentDir = rprofile.getParentFile();
                if (parentDir != null && !parentDir.exists())
                    FileOps.createDirectories(parentDir, true);
                profileData.save(rprofile);

                // These steps run only after the profile file is written, in this order.
                applyBackupSets(context);
                applyFunctionArea(context);
                applyDefaultSettings(context);
            }
        }
        catch (CommandException cmde)
        {
            throw cmde;
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        catch (ProfileException bfe)
        {
            throw bfe;
        }
        catch (Throwable throwable)
        {
            // Command, IO and profile exceptions pass through as they are; anything else becomes
            // an IOException holding the stack trace text.
            throw new IOException(BackupFileException.stackTraceText(throwable));
        }
        finally
        {
            if (backupProfileInputStream != null)
                backupProfileInputStream.close();
        }
    }

    /**
     * Prints and swallows any failure from fetchProfile.
     */
    public void run()
    {
        try
        {
            fetchProfile();
        }
        catch (Exception ex)
        {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * A missing home.txt is created empty and an empty list returned; any read error is swallowed,
     * returning the lines read so far.
     */
    public static ArrayList readHomeList(File homeHome)
    {
        File hfile = new File(homeHome, "home.txt");
        BufferedReader br = null;
        ArrayList entries = new ArrayList();
        try
        {
            if (!hfile.exists())
            {
                hfile.createNewFile();
                return entries;
            }
            br = new BufferedReader(new FileReader(hfile.getAbsolutePath()));

            try
            {
                String line = null;
                while ((line = br.readLine()) != null)
                {
                    entries.add(line);
                }
            }
            finally
            {
                br.close();
            }
        }
        catch (Exception e)
        {}
        return entries;
    }

    public static ArrayList readHomeEntries(File homeHome, File newHome)
      throws IOException, ParserConfigurationException, SAXException
    {
        File hfile = new File(homeHome, "home.txt");
        BufferedReader br = null;
        ArrayList entries = new ArrayList();

        // The missing-file check comes first, so a fresh base directory gives an empty list even
        // when newHome exists. Otherwise an existing newHome yields a single context for its
        // canonical path and the file's lines are ignored.
        if (!hfile.exists())
        {
            hfile.createNewFile();
            return entries;
        }
        if (newHome != null && newHome.exists())
        {
            entries.add(new AppContext(homeHome.getAbsolutePath(), newHome.getCanonicalPath()));
            return entries;
        }
        else
        {
            br = new BufferedReader(new FileReader(hfile.getAbsolutePath()));
            try
            {
                String line = null;
                while ((line = br.readLine()) != null)
                {
                    entries.add(new AppContext(homeHome.getAbsolutePath(), line));
                }
            }
            finally
            {
                br.close();
            }
        }
        return entries;
    }

    /**
     * Overwrites home.txt with one home directory per line, in list order; throws
     * FileNotFoundException if the file cannot be opened.
     */
    public static void writeHomeList(ArrayList entries, File homeHome) throws FileNotFoundException
    {
        StringBuffer buf = new StringBuffer(200);
        PrintStream ps = null;
        File hfile = new File(homeHome, "home.txt");
        for (int i=0; i < entries.size(); i++)
        {
            AppContext ctx = (AppContext)entries.get(i);
            buf.append(ctx.getHomeDir() + CoreConstants.LINE_SEPARATOR);
        }

        FileOutputStream fos = new FileOutputStream(hfile.getAbsolutePath());
        ps = new PrintStream(fos);
        try
        {
            ps.print(buf);
        }
        finally
        {
            ps.close();
        }
    }

    public static void registerHome(AppContext ctx)
    {
        File homeHome = ctx.getBaseDir();
        try
        {
            ArrayList entries = readHomeEntries(homeHome, null);
            if (entries == null)
            {
                entries = new ArrayList();
            }
            else if (entries.size() > 0)
            {
                String newPath = ctx.getHomeDir().getCanonicalPath();
                // i advances only when an entry is kept, because remove shifts later entries down;
                // entries whose path cannot be resolved are dropped too. Example: A, B, A with new
                // home A leaves B, then A is appended.
                for (int i=0; i < entries.size(); )
                {
                    String path = null;
                    try
                    {
                        AppContext entryCtx = (AppContext)entries.get(i);
                        path = entryCtx.getHomeDir().getCanonicalPath();
                        if (AppConfig.IS_WINDOWS)
                        {
                            // On Windows both paths are lowercased, so C:\Data and c:\data match.
                            newPath = newPath.toLowerCase();
                            path = path.toLowerCase();
                        }
                        if (newPath.equals(path))
                        {
                            entries.remove(i);
                        }
                        else
                            i++;
                    }
                    catch (Exception e)
                    {
                        entries.remove(i);
                    }
                }
            }
            entries.add(ctx);
            writeHomeList(entries, homeHome);
        }
        catch (Exception e)
        {
            // Failures are reported only by this message; nothing is rethrown.
            System.out.println("Cannot update \"home.txt\" at " + homeHome);
        }
    }
}
