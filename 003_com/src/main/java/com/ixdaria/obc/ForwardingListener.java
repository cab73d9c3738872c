/*
 * Relays backup listener callbacks to a mail table panel: each file event sets the panel's current
 * node, and completion triggers its refresh.
 */
package com.ixdaria.obc;

class ForwardingListener extends AbstractBackupListener
{
    private final MailTablePanel owner;
    
    ForwardingListener(MailTablePanel table)
    {
        owner = table;
    }
    
    public final void onFileEvent(FileTreeNode node)
    {
        owner.setCurrentNode(node);
    }           
    
    public final void onComplete()
    {
        owner.onRefresh();
    }
}
