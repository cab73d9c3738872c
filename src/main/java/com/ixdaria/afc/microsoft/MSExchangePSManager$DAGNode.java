package com.ixdaria.afc.microsoft;

/**
 * A node listed by the native Exchange calls of MSExchangePSManager: a database availability group,
 * or, through its subclasses, a database of it. currentServer is the host that listed it.
 */
public class MSExchangePSManager$DAGNode extends MSExchangeBackupManager.Node
{
    protected String currentServer;
    private String witnessServer;
    private String memberServers;

    public MSExchangePSManager$DAGNode(String name, String currentServer, String nodeType, String witnessServer, String memberServers)
    {
        super(nodeType, name);
        this.currentServer = currentServer;
        this.witnessServer = witnessServer;
        this.memberServers = memberServers;
    }

    public String getWitnessServer()
    {
        return witnessServer;
    }

    public String getMemberServers()
    {
        return memberServers;
    }

    /**
     * A group has no copy of its own to be active or passive.
     */
    public String getStatus()
    {
        return "UNKNOWN";
    }

    public boolean isActive()
    {
        return "ACTIVE".equals(getStatus());
    }

    public boolean isPassive()
    {
        return "PASSIVE".equals(getStatus());
    }
}
