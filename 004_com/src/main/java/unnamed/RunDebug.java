/*
 * Runs an empty debug hook from main and prints the stack trace of any Exception it throws, so as
 * shown it does nothing.
 */
package unnamed;

public class RunDebug extends ObmCallInterface
{
    public final static void main(String[] argv)
    {
        try
        {
            // debugging starts here
            debugPlaceholder();
        }
        catch(Exception e) 
        {
            e.printStackTrace();
        }
        
    }
    
    private final static void debugPlaceholder() {}
}
