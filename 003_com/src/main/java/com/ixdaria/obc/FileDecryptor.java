/*
 * Restores one backed-up file by reading it from a byte offset, decrypting and gunzipping it, then
 * either copying it to the target through a temporary file or untarring it on the fly.
 * openDecryptingStream builds the stream chain and keeps its counting stream in cipherStream,
 * which copyWithProgress reads, so the stream must be opened before copying. Progress goes to the
 * EncryptionEventDispatcher, with the static bytesCopied as a running total shared by all
 * instances. When a stream will not open or decompress, the LocalDecryptCommand asks the user to
 * skip, skip all, cancel or give a new label, and the open is retried with that label.
 */
package com.ixdaria.obc;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.util.UtilException;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * FileDecryptor - Decrypts a specified file.
 */
public class FileDecryptor
{
  public static final ObcRes messages = BackupContext.getRes();
  
  public final String interruptedMessage = messages.getMessage( "USER_INTERRUPTED" );  
  public final String incorrectKeyMessage = messages.getMessage( "DECRYPTOR_INCORRECT_KEY" );

  protected boolean interrupted = false;
    
  /**
   * Because it is static, the total spans every decryptor, and each completed copy adds its
   * estimated length rather than the bytes actually written.
   */
  public static long bytesCopied = 0;
    
  /**
   * Set only after copyWithProgress reads to end of stream; decryptToTempFile moves the temp file
   * over the target only when this is true.
   */
  protected boolean decryptComplete;
  
  protected EncryptionEventDispatcher progressSource;
  
  private CountingInputStream cipherStream;
  
  private boolean keySkipped = false;
  
  /**
   * Created with this instance and registered on progressSource only while copyWithProgress runs.
   */
  private RestoreEventListener2 progressListener;
  
  // -----------------------------------------------------------------

  public FileDecryptor( EncryptionEventDispatcher progressSource )
  {
    progressListener = new FlagSettingListener( this );
    
    this.progressSource = progressSource;
  }
    
  // -----------------------------------------------------------------


  public final void decryptFile( final File source, final File target,
    final String key, final int offset, final long zipLen,
    final LocalDecryptCommand dc, final long estlen, 
    String srcPath, String destPath )
    throws NoSuchPaddingException, UtilException.NotInGZIPFormatException, ErrorDetail, 
            StringBase, IOException, InvalidKeyException, NoSuchAlgorithmException
  {
    // The copy goes through a temporary file next to the target, so a failed decrypt leaves any
    // existing target in place.
    decryptToTempFile( source, target, key, offset, dc, estlen, srcPath, destPath );
  } // end public final void decryptFile( 
  
  
  public final void untarFile( final File source, final File target,
    final String key, final int offset, final long zipLen,
    final LocalDecryptCommand dc, final long estlen,
    String srcPath, String destPath )
  {
    // Untars the decrypted stream instead of writing a single file; checked exceptions escape
    // undeclared through sneakyThrow.
    untarDecryptedStream( source, target, key, offset, dc, estlen, srcPath, destPath );
  } // end public final void untarFile(
  
  
  protected final void decryptToTempFile( final File source, final File target,
    final String key, final int offset, final LocalDecryptCommand dc,
    final long estlen,
    String srcPath, String destPath )
    throws NoSuchPaddingException, UtilException.NotInGZIPFormatException, ErrorDetail, 
            StringBase, IOException, InvalidKeyException, NoSuchAlgorithmException
  {
    File tmp = new File( target.getParent() );
    
    FileUtil.makeDirectory( tmp, true );
    
    tmp = new File( tmp, "_decrypt.tmp" );
    
    InputStream inputStream = new FileInputStream( source );
    
    try
    {      
      inputStream.skip( offset );        
      // Reset before every attempt so that a retried or failed copy cannot reuse an earlier
      // success.
      decryptComplete = false;
      inputStream = openDecryptingStream( inputStream, key, dc.getLabel() ); 
      
      OutputStream fileOutputStream = 
        new BufferedOutputStream(
          new WindowsFileOutputStream( tmp.getPath(), 33554432 ), 16384 );
      
      try
      {
        copyWithProgress( inputStream, fileOutputStream, estlen, srcPath, destPath );
      }
      finally
      {
        if( fileOutputStream != null )
        {
          fileOutputStream.close();
        }
        
        if( inputStream != null )
        {
          inputStream.close();
        }
      }
      
      // Only a complete copy replaces the target, and an existing target is deleted first so the
      // move can take its name.
      if( decryptComplete )
      {
        if( FileUtil.exists( target ) )
        {
          target.delete();
        }
        
        FileUtil.moveFile( tmp, target );
      }
      
      if( target.getName().equals( "_restoreFull.tmp" ) || 
          target.getName().equals( "_restoreDelta.tmp" ) )
      {
        return;
      }
    } // end try
    catch (UtilException.NotInGZIPFormatException e) 
    {
      // A stream that does not decompress as gzip is taken as a wrong key or label, and the user
      // is asked what to do.
      if( inputStream != null )
      {
        inputStream.close();
      }
      
      // Once skip all has been chosen, later files are skipped without prompting.
      if( dc.getSkipAll() )
      {
        throw new FileSkippedException( "" ); //skip this file
      }
      
      String t = dc.promptKeyAction();
      
      // The choice is compared with literal strings, so promptKeyAction must return exactly these
      // texts for skip, cancel and skip all; any other value is taken as a new label.
      if( "EncryptingKeyRequestDialogController.SKIP_TYPE".equals( t ) )
      {
        keySkipped = true;
        
        throw new FileSkippedException( "" ); //skip this file    
      }
      else if( "EncryptingKeyRequestDialogController.CANCEL_TYPE".equals( t ) )
      {    
        // On cancel, a message that mentions GZIP becomes the localized incorrect-key error;
        // otherwise the original exception is rethrown.
        if (e.getMessage().toUpperCase().indexOf("GZIP") != -1)
        {
           throw new StringBase( incorrectKeyMessage );      
        }          
        else
        {
          throw e;
        }
      }
      else if( "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE".equals( t ) )
      {  
        keySkipped = true;
        dc.setSkipAll( true );
        throw new FileSkippedException( "" ); //skip this file
      }
      else // dialog results in new encryption key
      {
        // Retries with the new label but the same key, and the recursion repeats until decryption
        // succeeds or the user skips or cancels.
        dc.setLabel( t );

        decryptToTempFile( source, target, key, offset, dc, estlen, srcPath, destPath );            
        return;
      }    
    } // end catch
    finally
    {
       // Removes the temp file on every exit; after a successful move there is nothing left to
       // delete.
       tmp.delete();        
       
       if( inputStream != null )
       {
         inputStream.close();
       }
    }
  } //end protected final void decryptToTempFile(
  
  
  protected final void copyWithProgress( InputStream in, OutputStream out,
    long estlen, String srcPath, String destPath )
    throws StringBase, IOException
  {
    // The listener is attached only for the duration of the copy and is removed in finally, even
    // when the copy throws.
    progressSource.addListener( progressListener );
    
    try
    {
      byte[] buf = new byte[ 4096 ];
      
      int bytesRead = 0;

      long bytesDecrypted = 0;
      
      while (true)
      {
        // Checked before every 4096-byte read, so an interrupt takes effect between reads and
        // aborts with the user-interrupted message.
        if( interrupted )
        {
          throw new StringBase( interruptedMessage );
        }
        
        bytesRead = in.read( buf, 0, buf.length );
        
        if( bytesRead == -1 )
        {
          break;
        }
        
        out.write( buf, 0, bytesRead );
        
        // Progress counts raw source bytes pulled through the counting stream and adds them to the
        // static total; for example, 1,000 bytes read with bytesCopied at 10,000 reports 11,000.
        bytesDecrypted = cipherStream.getBytesRead();
        
        // the percentage is computed but not reported
        int progress = (int)( bytesDecrypted / (float)estlen * 100 );

        progressSource.fireLog( srcPath, destPath, -1 );
        progressSource.fireComplete( 
          new Long( bytesCopied + bytesDecrypted ) );
      }
      
      decryptComplete = true;
      
      // The running total advances by estlen rather than by the bytes read, and it is reported
      // once more at the end.
      bytesCopied += estlen;
      
      progressSource.fireComplete( new Long( bytesCopied ) );
    }
    finally
    {
      progressSource.removeListener( progressListener );
    }
  }
  
  
  protected final  
      InputStream openDecryptingStream( InputStream in, String key, String label )
    throws NoSuchPaddingException, UtilException.NotInGZIPFormatException, ErrorDetail, IOException,
      InvalidKeyException, NoSuchAlgorithmException
  // returns a decrypting and decompressing InputStream
  {
    // Wraps the raw, still-encrypted input so that copyWithProgress and getCipherStream can read
    // its byte count.
    cipherStream = new CountingInputStream( in );
          
    EncryptionSettings encryptionSettings = new EncryptionSettings();  
    
    encryptionSettings.setLabel( label );
    encryptionSettings.setKey( key );    
    
    Cipher cipher = encryptionSettings.createCipher();
      
    InputStream inputStream;
    
    // With a cipher, the data is decrypted, buffered and then decompressed through
    // GZipStreamFactory; with no cipher, the raw stream is only gunzipped.
    if( cipher != null )
    {     
      CipherInputStream c = new CipherInputStream( cipherStream, cipher );     
      
      BufferedInputStream bb = new BufferedInputStream( c, 4096 );
    
      inputStream = GZipStreamFactory.getDecompressInstance( bb );
    } // end if cipher != null
    else
    {
      inputStream = new TolerantGZIPInputStream( cipherStream );
    } // end else
    
    return new BufferedInputStream( inputStream, 4096 );
  } //end protected final InputStream openDecryptingStream( InputStream in, String key, String label )
  
  
  protected final void untarDecryptedStream( final File source, final File target, 
      final String key, final int offset, final LocalDecryptCommand dc, 
      final long estlen, String srcPath, String destPath )   
  {
    InputStream inputStream = null;
    try
    {
      inputStream = openDecryptingFileStream( source, target, key, offset, dc, estlen, 
        srcPath, destPath );
    
      // null means there is no stream, so no untar happens here.
      if( inputStream == null )
      {
        return;
      } // end if inputStream == null
    
      // The untar root is the backup root folder derived from the target, not the target's own
      // directory; if it cannot be found, an error naming destPath is raised.
      File targetDir = RestorePathUtil.getRootBackupFolder( target );
      if( targetDir == null )
      {
        throw new Exception ( 
             messages.getMessage( "BS_MSWIN_SYSTEM_CANNOT_DETERMINE_UNTAR_DESTINATION" ) + "\n"
            + destPath );
      } // end if targetDir == null
        
      UntarOnTheFly untarThread = new UntarOnTheFly( inputStream, 4096, 
          targetDir, "_decrypt.tmp", new TarEntryHandler( this, new File( destPath ), estlen ),
          progressSource );
            
      untarThread.untar();
      TaskResult result = untarThread.getResult();
        
      // An error recorded by the untar is rethrown and then passes through the catch below
      // unchanged.
      if( result.error != null )
      {
        throw result.error;
      } // end if result.error != null
        
      if( target.getName().equals( "_restoreFull.tmp" ) || 
          target.getName().equals( "_restoreDelta.tmp" ) )
      {
        return;
      }
    } // end try
    catch( Throwable t )
    {
      // Rethrows any throwable as it is, checked ones included, even though the method declares
      // none.
      throw sneakyThrow( t );
    } // end catch
    finally
    {
      if( inputStream != null )
      {
        try
        {
          inputStream.close();
        }
        catch( IOException e )
        {
        }
      }
    }
  } // end protected final void untarDecryptedStream(


  // returns a decrypting stream on the source file, opened again with a new key on a retry
  private final  
      InputStream openDecryptingFileStream( final File source, final File target,
       final String key, final int offset, final LocalDecryptCommand dc, 
      final long estlen, String srcPath, String destPath )
      throws NoSuchPaddingException, UtilException.NotInGZIPFormatException, ErrorDetail, StringBase,
        IOException, InvalidKeyException, NoSuchAlgorithmException
  {
    // Unlike decryptToTempFile, this returns the stream still open, so the caller owns it and must
    // close it.
    InputStream ownerInputStream = new FileInputStream( source );
    ownerInputStream.skip( offset );
            
    try
    {
      return openDecryptingStream( ownerInputStream, key, dc.getLabel() ); 
    } // end try
    catch ( IOException e ) 
    {   
      if( ownerInputStream != null )
      {
        ownerInputStream.close();
      }
      
      // Uses the same key prompt as decryptToTempFile, but the skip exceptions here carry a
      // localized message naming the target file.
      if( dc.getSkipAll() )
      {
        String message = messages.getMessage( "RESTORE_ENCRYPT_SKIP",
          target.getAbsolutePath() ); 
        throw new FileSkippedException( message );
      } // end if dc.getSkipAll()
      
      String t = dc.promptKeyAction();
      if( "EncryptingKeyRequestDialogController.SKIP_TYPE".equals( t ) )
      {
        keySkipped = true;
        String message = messages.getMessage( "RESTORE_ENCRYPT_SKIP",
          target.getAbsolutePath() );
        throw new FileSkippedException( message );
      }
      else if( "EncryptingKeyRequestDialogController.CANCEL_TYPE".equals( t ) )
      {   
        if (e.getMessage().toUpperCase().indexOf("GZIP") != -1)
        {
           throw new StringBase( incorrectKeyMessage );      
        }          
        else
        {
          throw e;
        }
      }
      else if( "EncryptingKeyRequestDialogController.SKIP_ALL_TYPE".equals( t ) )
      {  
        keySkipped = true;
        dc.setSkipAll( true );
        String message = messages.getMessage( "RESTORE_ENCRYPT_SKIP",
          target.getAbsolutePath() ); 
        throw new FileSkippedException( message );
      }
      else // put in alternate encryption key 
      {
        // The retry opens the stream again with the new label, so untarDecryptedStream can untar
        // it.
        dc.setLabel( t );
        return openDecryptingFileStream( source, target, key, offset, dc, estlen,
          srcPath, destPath );
      }
    } // end catch IOException e 
  } // end private final InputStream openDecryptingFileStream(


  /**
   * Exposes the counting stream of the most recently opened chain; it is null until
   * openDecryptingStream has run.
   */
  static final CountingInputStream getCipherStream( FileDecryptor decryptor )
  {
    return decryptor.cipherStream;
  }


  // rethrows a checked exception without declaring it
  @SuppressWarnings( "unchecked" )
  private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
  {
    // The unchecked cast to T is erased at runtime, so the original throwable is thrown as it is;
    // the RuntimeException return type only lets callers write throw sneakyThrow(t).
    throw (T) thrown;
  }

} // end public class FileDecryptor
