package com.ixdaria.obc.ui.component.panel.explorer;

public class JMSExchangeMailDecrypter$MSExchangeMailDecrypterTableCellRenderer extends JMSExchangeMailRestorer$MSExchangeMailRestorerTableCellRenderer
{
    private final JMSExchangeMailDecrypter owner;
    
    protected JMSExchangeMailDecrypter$MSExchangeMailDecrypterTableCellRenderer(JMSExchangeMailDecrypter owner)
    {
        super();
        this.owner = owner;
    }

    /**
     * Exchange nodes show their display name. Any other node, including null, shows an empty
     * string.
     */
    protected String getNodeText(ExplorerNode2 node)
    {
        String text = "";
        if (node instanceof ExchangeFileNode)
        {
            ExchangeFileNode efn = (ExchangeFileNode) node;
            text = efn.toString();
        }
        return text;
    }
}
