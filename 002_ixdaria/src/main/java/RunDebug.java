/**
 * Entry point that calls runDebug and prints the stack trace of any Exception thrown.
 */
public class RunDebug extends BackupSetUtils {

    public static void main(String aArgs[]) {
        try {
            runDebug();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void runDebug() {

    }
}
