/*
 * Wraps one MSExchangeMessageBackupManager obtained in the constructor. Small methods print node
 * details, list children, restore a message to a destination path or create a folder, and each
 * passes MSExMessageExpt on to the caller. main builds one instance, lists a fixed path and prints
 * the message of any exception.
 */
package unnamed;

import com.ixdaria.afc.microsoft.ExMessageNodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeMessageBackupEvent;
import com.ixdaria.afc.microsoft.MSExchangeMessageBackupManager;

public class TestExchangeMgr
{
    /**
     * Assigned only in the constructor; every test method calls through it.
     */
    MSExchangeMessageBackupManager backupManager;

    /**
     * If getInstance throws, the exception is rethrown wrapped in an unchecked exception.
     */
    public TestExchangeMgr()
    {
        try
        {
            MSExchangeMessageBackupEvent e = new MSExchangeMessageBackupEvent();
            backupManager = MSExchangeMessageBackupManager.getInstance(e);
        } catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
    } // CTOR

    public final void testEx(String exNode) throws MSExMessageExpt
    {
        // These are three separate manager calls on the same node. If a later call fails, the
        // lines already printed stay printed.
        System.out.println("MailboxType: " + backupManager.getMailboxType(exNode));
        System.out.println("File Size: " + backupManager.getExStreamSize(exNode));
        System.out.println("Node Path: " + backupManager.getSingleNode(exNode).getPath());

    } // testEx()


    public final void testExRestore(String sourcePath, String restoreTo) throws MSExMessageExpt
    {
        backupManager.restoreMSExchangeMessage(sourcePath, restoreTo);
    } // testExRestore()


    public final void testExList(String path) throws MSExMessageExpt
    {
        // The count is printed first, then each child's path is printed after casting it to
        // ExNode.
        ExMessageNodes nodes = backupManager.list(path);
        System.out.println("size: " + nodes.size());
        for (int i = 0; i < nodes.size(); i++)
            System.out.println("Path: " + ((ExMessageNodes.ExNode) nodes.elementAt(i)).getPath());

    } // testExList()


    /**
     * Makes the same call as testExRestore, with the Exchange message path first and the
     * destination second.
     */
    public final void testExCreateFile(String exchangPath, String restorePath) throws MSExMessageExpt
    {
        backupManager.restoreMSExchangeMessage(exchangPath, restorePath);
    } // testExCreateFile()


    public final void testExCreateFolder(String restoreTo) throws MSExMessageExpt
    {
        backupManager.createMSExchangeFolder(restoreTo);
        
    } // testExCreateFolder()


    public static final void main(String[] args)
    {
        try
        {
            TestExchangeMgr test = new TestExchangeMgr();

            String pathLevel1 = "corp.example/MBX/user";

            test.testExList(pathLevel1);
        } catch (Exception ex)
        {
            // Also catches the IllegalStateException thrown by the constructor. That exception's
            // message is its wrapped cause's toString.
            System.out.println("[Error]" + ex.getMessage());
        }
    } // main()


} // Class TestExchangeMgr
