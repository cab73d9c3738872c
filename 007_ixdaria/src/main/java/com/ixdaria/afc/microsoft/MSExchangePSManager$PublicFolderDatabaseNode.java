/*
 * A mailbox database node typed PUBLIC_FOLDER_DATABASE_TYPE, whose active and passive server
 * arguments both receive serverPath.
 */
package com.ixdaria.afc.microsoft;

public class MSExchangePSManager$PublicFolderDatabaseNode extends MSExchangePSManager$MailboxDatabaseNode
{
    public MSExchangePSManager$PublicFolderDatabaseNode(String databaseName, String server, String serverPath)
    {
        super(databaseName, server, "PUBLIC_FOLDER_DATABASE_TYPE", serverPath, serverPath);
    }
}
