/*
 * Walks an Exchange message tree through MSExchangeMessageBackupManager, printing the path at each
 * of four levels: domains, mailbox types, users and folders. Each level comes from calling list on
 * its parent node's path, so the walk makes one list call per domain, type and user. Output is
 * framed by Start and End lines. Any exception stops the whole walk and prints its message, and
 * End still prints.
 */
package unnamed;

import com.ixdaria.afc.microsoft.ExMessageNodes;
import com.ixdaria.afc.microsoft.MSExchangeMessageBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeMessageBackupManager;

public class TestExchangeList
{
    public static final void main(String[] args)
    {
        System.out.println("Start");
        
        try
        {
            MSExchangeMessageBackupEvent e = new MSExchangeMessageBackupEvent();
            MSExchangeMessageBackupManager mgr = MSExchangeMessageBackupManager.getInstance(e);
            System.out.println("---- list ----");
            // Listing with an empty path yields the nodes that the loop below treats as domains.
            ExMessageNodes nodes = mgr.list("");

            // ---- Step 1: get exchange domain nodes ----
            for (int n = 0; n < nodes.size(); n++)
            {
                System.out.println("----Domain----");
                ExMessageNodes.Node node = (ExMessageNodes.Node) nodes.elementAt(n);
                System.out.println("Domain: " + node.getPath());
                // The entry is cast to ExNode to get the path for the next list call. An entry of
                // another type throws ClassCastException, which the catch below handles by ending
                // the entire walk.
                ExMessageNodes children1 = mgr.list(((ExMessageNodes.ExNode) node).getPath());

                // ---- Step 2: get exchange node by exchange mailbox type ----
                for (int typeIndex = 0; typeIndex < children1.size(); typeIndex++)
                {
                    System.out.println("----Type----");
                    // node is reused at every depth, so after an inner loop it holds the last
                    // child rather than the domain.
                    node = (ExMessageNodes.Node) children1.elementAt(typeIndex);
                    System.out.println("Type Path: " + ((ExMessageNodes.ExNode) node).getPath());
                    ExMessageNodes children2 = mgr.list(((ExMessageNodes.ExNode) node).getPath());

                    // ---- Step 3: get exchange node by exchange account name ----
                    for (int userIndex = 0; userIndex < children2.size(); userIndex++)
                    {
                        System.out.println("----User----");
                        node = (ExMessageNodes.Node) children2.elementAt(userIndex);
                        System.out.println("User Path: " + ((ExMessageNodes.ExNode) node).getPath());
                        ExMessageNodes children3 = mgr.list(((ExMessageNodes.ExNode) node).getPath());

                        // ---- get node by folder path ----
                        for (int folderIndex = 0; folderIndex < children3.size(); folderIndex++)
                        {
                            // The deepest level is only printed; these folders are not listed any
                            // further.
                            node = (ExMessageNodes.Node) children3.elementAt(folderIndex);
                            System.out.println("Inner Path(1): " + ((ExMessageNodes.ExNode) node).getPath());

                        }
         
                    }
                    
                }

            }
            
        } catch (Exception ex)
        {
            System.out.println("[Main]"+ex.getMessage());
        }

        

        System.out.println("End");
    } // main()


} // Class TestExchangeList
