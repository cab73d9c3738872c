/*
 * Asks the server for the current function area setting with the connection's stored credentials
 * and parses the reply into a FunctionAreaSettingObc.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obx.cxp.FunctionAreaSettingObc;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * <b>Load server's current function area setting.</b>
 *
 */
public class FunctionAreaLoader
{
    public FunctionAreaLoader()
    {
    }

    /**
     * Throws NotLoggedInException only when the context is not logged in and neither the Windows
     * nor the Mac flag is set; a failure while running the command or parsing is printed and null
     * returned, so callers must handle null.
     */
    public static synchronized FunctionAreaSettingObc loadFunctionArea(AppContext cntx) throws NotLoggedInException, IOException
    {
        if (!(cntx.isLoggedIn() || AppConfig.IS_WINDOWS || AppConfig.IS_MAC))
            throw new NotLoggedInException();

        BackupSetConnection backupSetConnection = cntx.getConnection();

        String username = backupSetConnection.getUsername();
        String password = backupSetConnection.getPassword();

        GetFunctionAreaCmd getFunctionAreaCmd = new GetFunctionAreaCmd(cntx, username, password);

        AppLog.log("GetFunctionArea", "Login: " + username);

        InputStream functionAreaInputStream = null;
        try
        {
            functionAreaInputStream = getFunctionAreaCmd.execute();
            return FunctionAreaSettingObc.getNewInstance(functionAreaInputStream);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            // Runs after both the return in try and the catch, so the reply stream is closed
            // either way.
            if (functionAreaInputStream != null)
                functionAreaInputStream.close();
        }
        return null;
    }
}
