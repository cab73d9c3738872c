/*
 * Copies the file named by the first argument to the file named by the second, reading the input
 * through ScrambleInputStream so the output holds whatever bytes that stream yields.
 */
package unnamed;

import com.ixdaria.backup.ScrambleInputStream;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ScrambleHandler
{
    public static final void main(String argv[])
    {
        try
        {
            String fileIN = argv[0];
            String fileOUT = argv[1];

            // Copy the whole file through the scramble stream
            InputStream in = new ScrambleInputStream(new FileInputStream(fileIN));    
            OutputStream out = new FileOutputStream(fileOUT);
            byte[] b = new byte[2048];
            int read = -1;
            // Only the count returned by each read is written, so a final short read of 904 bytes
            // writes 904 bytes, not 2048.
            while ((read = in.read(b)) != -1)
                out.write(b, 0, read);
                
            in.close();
            out.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
