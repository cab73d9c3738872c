/*
 * Turns a source file into a target file in one of two directions. Zip mode reads through
 * ChecksumInputStream2 and appends the bytes to the target. Unzip mode skips an optional
 * backup-file header, optionally decrypts using the key stored in that header plus a password,
 * decompresses through GZipStreamFactory, and writes to a preallocated file. The constructor fixes
 * the mode, paths, header size, key and progress total, and run dispatches to one direction. Both
 * directions print a progress line each time the percentage text changes.
 */
package unnamed;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import com.ixdaria.obc.BackupFile;
import com.ixdaria.backup.BackupSettingException;
import com.ixdaria.backup.ChecksumInputStream2;
import com.ixdaria.backup.ChunkSource;
import com.ixdaria.obc.CountingInputStream;
import com.ixdaria.backup.CryptoSettings;
import com.ixdaria.backup.GZipStreamFactory;
import com.ixdaria.backup.PreallocatedFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class ZipTool
{
  /**
   * Also used as a multiplier in unzip: 32 * 1024 * 1024 gives a 33,554,432-byte preallocation
   * request for the target.
   */
  public final static int DEFAULT_BUFFER_SIZE = 32 * 1024;//32k
  public final static int BUFFER_SIZE = 4096;
  
  private String sourcePath;
  private String targetPath;
  private boolean zipMode = true;
  private String password;
  
  //only used for backupfile,default header size==1536,
  private long headerSkip = 0;
  private String cipherKey = null;
  /**
   * This is the denominator of the unzip progress: the source file size, or for backup files the
   * length recorded in the backup header.
   */
  private long totalLength;
  private boolean bufferedFlag = false;
  public ZipTool(boolean isZipMode, String sourcePath, String targetPath, boolean isBackupFile, String password, boolean isUseOriginalName) throws IOException
  {
   this.zipMode= isZipMode;
   this.sourcePath = sourcePath;
   this.targetPath = targetPath;
    
   totalLength = new File(sourcePath).length();
   File trgFile = new File(targetPath);

   if(isBackupFile)
   {
     // The header skipped before the compressed data is 1536 bytes, as the field comment states.
     headerSkip = 1536;
     BackupFile backupFile = new BackupFile(new File(sourcePath), null);
     cipherKey = backupFile.getKey();
     this.password = password;
     // Long.parseLong throws NumberFormatException if the recorded length is not a plain number,
     // so construction fails.
     totalLength = Long.parseLong(backupFile.getLength());
     if(isUseOriginalName)
     {
       // The target keeps its directory but takes the backup's original name; with no parent
       // directory, the bare name is used.
       trgFile = new File(trgFile.getParentFile(), backupFile.getOriginalName());
       this.targetPath = trgFile.getAbsolutePath();
     }
    }
  }
  
  public final void run() throws NoSuchPaddingException, BackupSettingException, IOException, InvalidKeyException, NoSuchAlgorithmException
  {
    if(zipMode)
      zip();
    else 
      unzip();
  }
  
    
  public final void zip() throws IOException
  {
    ChunkSource src = null;
    OutputStream trg = null; 
    File file = new File(sourcePath);
    //percentage
    int percentage = 0;
    String lastPercenatage = "";
    File targetFile = new File(targetPath);
   
    File dir = targetFile.getParentFile();
    // Because the target is opened in append mode, an existing target is deleted first so old
    // bytes do not remain. When the directory had to be created, the target cannot already exist.
    if(dir != null && !dir.exists())
    {
      dir.mkdirs();
    }      
    else if(targetFile.exists())
    {
      targetFile.delete();
    }
   
   try
   {
     src = new ChecksumInputStream2(sourcePath,file.length(),false);
     trg = new FileOutputStream(targetPath,true);//append
     trg = new BufferedOutputStream(trg,8192);
     byte OutBuffer[] = new byte[BUFFER_SIZE];
     int rc=0;
     
     String infoString=null;
     while ((rc=src.read(OutBuffer,0,OutBuffer.length)) != -1) 
     {
       trg.write(OutBuffer, 0,rc);
       
       // The progress value is scaled by 100 and truncated, so 0.427 becomes 42.
       percentage = (int)(100*src.getProgress());        
       infoString = "Zip " + percentage + " % from: " + sourcePath + " to " + targetPath;
       // Many 4096-byte reads can share one percentage, so a line is printed only when the text
       // changes.
       if(!lastPercenatage.equals(infoString))
       {
         System.out.println(infoString);
         lastPercenatage = infoString;
       }
     }
   }
   catch(Throwable t)
   {
     // Errors are printed rather than rethrown, so run and main still finish normally.
     t.printStackTrace();
   }
   finally
   {
     src.close();
     trg.close();
   }
  }
    
  
  
  public final void unzip() throws NoSuchPaddingException, BackupSettingException, IOException, InvalidKeyException, NoSuchAlgorithmException
  {
   File file = new File(sourcePath);
   File targetFile = new File(targetPath);
   String trgPath = targetFile.getParent(); 
   File dir = (trgPath != null) ? new File(trgPath) : null;
   // Uses the same directory-or-delete rule as zip, so a stale target is removed before it is
   // rewritten.
   if(dir != null && !dir.exists())
   {
     dir.mkdirs();
   }else if(targetFile.exists())
   {
     targetFile.delete();
   }
   
   OutputStream trg = null;
   InputStream src = new FileInputStream(file);
       
   //skip the backupfile header
   src.skip(headerSkip);
   // The counter sits below decryption and decompression, so it counts raw bytes read from the
   // file after the header. This matches the scale of totalLength.
   CountingInputStream cis = new CountingInputStream(src);
   InputStream in = cis;
   //if there is key,then the input stream is cipher
   if(cipherKey != null)
   {
     CryptoSettings cryptoSettings = new CryptoSettings();
     cryptoSettings.setPassword(password);
     cryptoSettings.decodeSettings(cipherKey);
     Cipher decryptCipher = cryptoSettings.createDecryptCipher();
     // A null cipher leaves the stream undecrypted.
     if (decryptCipher != null)
     {
      in = new CipherInputStream(in, decryptCipher);
     }
   }
   
   try
   {
    src = new BufferedInputStream(in, BUFFER_SIZE);
    src = GZipStreamFactory.getDecompressStream(src);
    
    byte[] buf = new byte[BUFFER_SIZE];
    OutputStream ooStream = new PreallocatedFileOutputStream(targetPath, DEFAULT_BUFFER_SIZE * 1024);
    trg = new BufferedOutputStream(ooStream, 8192);
    int rc = 0;
         
    String infoString = null;
    int percentage = 0;
    String lastPercentage = "";
    src = new BufferedInputStream(src,BUFFER_SIZE);
    while (true)
    {
      if ((rc = src.read(buf, 0, buf.length)) == -1)
      {        
         break;
      } 
      trg.write(buf, 0,rc);
        
      // Float division avoids integer truncation to 0: for example, 5,000 bytes read of 20,000
      // gives 0.25, which becomes 25.
      percentage = (int)(100 * ((float)cis.getBytesRead()/totalLength));        
      infoString = "Un-Zip " + percentage + " % from: " + sourcePath + " to " + targetPath;
      if(!lastPercentage.equals(infoString))
      {
       System.out.println(infoString);
       lastPercentage = infoString;
      }
    }
  }
  catch(Throwable t)
  {
    t.printStackTrace();
  }
  finally
  {
   src.close();
   trg.close(); 
  }
 }
  
 public static final void main(String[] arg)
 {
    try
    {
      String sourcePath = "";
      String targetPath = "";
      boolean isZipMode = true;
      boolean isBackupFile = false;
      boolean isUseOriginalName = false;
      String password = "";
      // Fewer than three arguments prints usage and exits with status -1.
      if(arg.length < 3)
      {
        System.err.println("Usage: java  ZipTool [-Zip / -Unzip] [-From=] [-To=] option: un-zip only [-Key] [-BackupFile] [-OriginalName]");
        System.exit(-1);
        return;
      }
      // Every argument is tested against each flag. Zip mode is the default; only -Unzip changes
      // it, and no "-Zip" flag is checked.
      for(int i = 0; i < arg.length; i++)
      {
        if(arg[i].startsWith("-From"))
        {
          // The value is whatever follows the last '=', so "-From=a=b" yields "b".
          sourcePath = arg[i].substring(arg[i].lastIndexOf("=")+1).trim();
        }
        else if(arg[i].startsWith("-To"))
        {
          targetPath = arg[i].substring(arg[i].lastIndexOf("=")+1).trim();
        }
        
        if(arg[i].startsWith("-Unzip"))
	    {
	      isZipMode = false;
	    }
        if(arg[i].startsWith("-BackupFile"))
        {
          isBackupFile = true;
        }
        if(arg[i].startsWith("-Key"))
        {
          // The -Key value becomes the decryption password; without it the password stays an empty
          // string.
          password = arg[i].substring(arg[i].lastIndexOf("=")+1).trim();
        }
        if(arg[i].startsWith("-OriginalName"))
        {
          isUseOriginalName = true;
        }
      }
      
      (new ZipTool(isZipMode,sourcePath,targetPath, isBackupFile, 
                          password, isUseOriginalName)).run();
      System.exit(0);
    }
    catch(Throwable t)
    {
      t.printStackTrace(System.err);
      System.exit(-1);
    }
       
 }
}
