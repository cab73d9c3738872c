package com.ixdaria.afc.microsoft;

/**
 * A backup component of the Exchange VSS writer: a database node that also keeps the component's
 * logical path, such as "\Microsoft Information Store\First Storage Group".
 */
public class MSExchangeBackupManager$ComponentNode extends MSExchangeBackupManager$Node
{
    private String componentPath;

    public MSExchangeBackupManager$ComponentNode(String type, String name, String componentPath)
    {
        super(type, name);
        this.componentPath = componentPath;
    }

    public String getComponentPath()
    {
        return componentPath;
    }
}
