/*
 * Models one database as a tree node under the parent node type. The four-argument constructor
 * fixes its type to MAILBOX_DATABASE_TYPE. The manager's loadAllDatabase fills in the upload path
 * later. getStatus compares the getActiveServer() value with the inherited currentServer to decide
 * the status.
 */
package com.ixdaria.afc.microsoft;

public class MSExchangePSManager$MailboxDatabaseNode extends MSExchangePSManager$DAGNode
{
    /**
     * Stays null until MSExchangePSManager.loadAllDatabase calls setUploadPath, which it does only
     * for public folder database nodes.
     */
    private String uploadPath;

    public MSExchangePSManager$MailboxDatabaseNode(String databaseName, String server, String activeServer, String passiveServer)

    {
        // Passes databaseName on as the node id and server as the node name, so getName() later
        // returns the server argument.
        this(databaseName, server, "MAILBOX_DATABASE_TYPE", activeServer, passiveServer);
    }

    /**
     * @param activeServer
     *            Active Mail box server
     * @param passiveServer
     *            Passive MailBox server
     */
    public MSExchangePSManager$MailboxDatabaseNode(String id, String name, String nodeType, String activeServer, String passiveServer)
    {
        super(id, name, nodeType, activeServer, passiveServer);
    }

    public String getServers()
    {
        return getMemberServers();
    }

    public String getActiveServer()
    {
        return getWitnessServer();
    }

    public String getUploadPath()
    {
        return uploadPath;
    }

    public void setUploadPath(String uploadPath)
    {
        this.uploadPath = uploadPath;
    }

    @Override
    public String getStatus()
    {
        // An empty value means no status can be derived. Otherwise the comparison ignores case, so
        // "EX01" against a currentServer of "ex01" gives ACTIVE.
        if ("".equals(getActiveServer()))
            return "UNKNOWN";
        if (getActiveServer().equalsIgnoreCase(currentServer))
            return "ACTIVE";
        return "PASSIVE";
    }
}
