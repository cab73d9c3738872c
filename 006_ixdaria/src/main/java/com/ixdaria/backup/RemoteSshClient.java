/*
 * Runs SCP uploads and downloads and single shell commands against one host with fixed password
 * credentials, opening a new connection on every call. Transfers attach a ScpProgressListener so
 * that a CancelCheck can cut them off. executeCommand places the command between an echoed header
 * marker and an echoed footer marker. SshOutputCollector gathers the session output until the
 * footer arrives, and the method returns the text between the two markers. upload and download
 * rethrow any failure unchanged, through rethrow, without declaring it.
 */
package com.ixdaria.backup;

import com.jscape.inet.scp.Scp;
import com.jscape.inet.ssh.Ssh;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RemoteSshClient {
    
    private String host;
    private String username;
    private String password;
    
    /**
     * The command line the client sends holds each pair of halves apart, so only the shell's echo
     * output contains a full marker. The terminal's echo of the typed input can therefore never
     * match the marker searches.
     */
    private static final String HeaderPrefix;
    private static final String HeaderSuffix;
    private static final String FooterPrefix;
    private static final String FooterSuffix;
    static {
        // each marker is echoed as two quoted halves; the shell joins them into the full marker
        String h = "23/7/43/13/80/24/147/44/269/SshHeader/1/61/80/33/98/87/49/89";
        String f = "2/3/5/7/11/13/19/17/10/6/7/SshFooter/1/2/3/5/8/13/21/20/11/5";
        
        HeaderPrefix = "'" + h.substring(0, 33) + "'";
        HeaderSuffix = "'" + h.substring(33) + "'";

        FooterPrefix = "'" + f.substring(0, 33) + "'";
        FooterSuffix = "'" + f.substring(33) + "'";
            
    }
    
    
    public RemoteSshClient(String host, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;
    }

    /**
     * The remote directory gets a trailing slash and backslash-escaped spaces, so "my dir" becomes
     * "my\ dir/". Only an IOException from the transfer triggers the inner disconnect before the
     * rethrow.
     */
    public void upload(String localFile, String remoteDirectory, CancelCheck c) {
        try {
            if (!remoteDirectory.endsWith("/"))
                remoteDirectory += "/";
            if (remoteDirectory.contains(" "))
                remoteDirectory = remoteDirectory.replaceAll(" ", "\\\\ ");

            SshParameters params = new SshParameters(host, username, password);
            Scp scp = new Scp(params);
            scp.addListener(new ScpProgressListener(scp, c));

            // 1000*60*60 = 3,600,000.
            params.setConnectionTimeout(1000*60*60);

            scp.connect();
            try {
                scp.upload(new java.io.File(localFile), remoteDirectory);
                
            } catch(java.io.IOException t) {
                t.printStackTrace();
                try {
                   scp.disconnect();
                } catch(Throwable disconnectError) {
                	disconnectError.printStackTrace();
                }
                throw t;
                
            }
            // A failed disconnect after a finished upload is only printed, so the upload still
            // returns normally.
            try {
               scp.disconnect();
            } catch(Throwable t) {
            	t.printStackTrace();
            } // of try
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Writes remoteFile into localDirectory under the same name. The local stream opens before any
     * connection is made, so a bad local path fails with no connection open. Spaces in both remote
     * names are escaped as in upload.
     */
    public void download(String remoteDirectory, String remoteFile, String localDirectory, CancelCheck c) {
        try {
            if (!localDirectory.endsWith(File.separator))
                localDirectory += File.separatorChar;

            BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(localDirectory + remoteFile));

            SshParameters params = new SshParameters(host, username, password);
            params.setConnectionTimeout(1000*60*60);
            Scp scp = new Scp(params);
            scp.addListener(new ScpProgressListener(scp, c));
            
            try {
            scp.connect();
            
            scp.download(bo, remoteDirectory.replaceAll(" ", "\\\\ "), remoteFile.replaceAll(" ", "\\\\ ")); //handle file with spaces
            // Closing here flushes the buffered bytes to the local file before the disconnect.
            bo.close();
            } catch(Throwable t) {
                // On any failure, disconnect and close are each tried with their own errors
                // printed, so the original Throwable is the one rethrown.
                try {
                   scp.disconnect();
                } catch(Throwable disconnectError) {
                	disconnectError.printStackTrace();
                }
                try {
                   bo.close();
                } catch(Throwable closeError) {
                	closeError.printStackTrace();
                }
                throw t;
            }
            
            try {
               scp.disconnect();
            } catch(Throwable t) {
            	t.printStackTrace();
            } // of try
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
    /**
     * Connects with a 240,000 timeout (1000*60*4) and writes the wrapped command to the shell's
     * stdin. It then waits for the footer and disconnects. Throws SshException if writing fails,
     * if the footer does not arrive within about four minutes, or if either marker is missing from
     * the output.
     */
    public String executeCommand(String command) {
        
        SshParameters params = new SshParameters(host, username, password);
        params.setConnectionTimeout(1000*60*4);
        Ssh ssh = new Ssh(params);
        
        SshOutputCollector collector = new SshOutputCollector(this);
        ssh.addSshListener(collector);
    
        ssh.connect();
        OutputStream stdin = ssh.getOutputStream();
        
        // For command "ls", the line reads echo with the two header halves, then ; ls ;, then echo
        // with the two footer halves, then a newline, which the shell runs as three commands.
        String commandLine = "echo " + HeaderPrefix + HeaderSuffix + " ; " + " " + command + " " + " ; " + "  echo " + FooterPrefix + FooterSuffix + "\n";
        
        try {
            byte[] buff;
            buff = commandLine.getBytes("UTF-8"); 
            // Writes in 32-byte slices. A 70-byte line gives loops = 2 and toCopy = 6, so the
            // writes cover bytes 0–31, 32–63 and 64–69.
            int partSize = 32;
            int bytesLeft = buff.length;
            int loops = bytesLeft / partSize;
            int toCopy = bytesLeft % partSize;
            
            int i = 0;
            for (; i < loops; i++) {
                 stdin.write(buff, i * partSize, partSize);
            }
            if (toCopy > 0) {
                stdin.write(buff, i * partSize, toCopy);
            }
        } catch (IOException e) {
            ssh.disconnect();
            throw new SshException(e.getMessage());
        }
        
        // Each failed wait adds 1500. The counter first exceeds 240,000 at 241,500, after 161
        // waits that returned false.
        int timeCounter=0;
        while (!collector.waitUntilDone(1500)) {
         
            timeCounter += 1500;
            if (timeCounter > 1000*60*4) {
                
                ssh.disconnect();
                throw new SshException("Execute command via ssh timeout!");
            }
        }   

        ssh.disconnect();
        
        String output = collector.output.toString();
        
        // we try to locate the output meant for the ssh client, it is marked by header and footer returned in main result
        
        int headerEnd = output.lastIndexOf("23/7/43/13/80/24/147/44/269/SshHeader/1/61/80/33/98/87/49/89");
        // lastIndexOf takes the last header in the output, and the footer is then searched only
        // after it.
        if (headerEnd == -1) {
            throw new SshException("Corrupted result received from remote server via ssh");
        }
        headerEnd += "23/7/43/13/80/24/147/44/269/SshHeader/1/61/80/33/98/87/49/89".length();
            
        int footerStart = output.indexOf("2/3/5/7/11/13/19/17/10/6/7/SshFooter/1/2/3/5/8/13/21/20/11/5", headerEnd);
        if (footerStart == -1) {
            throw new SshException("Corrupted result received from ssh");
        }
            
        // trim drops the whitespace and newlines around the command's own output.
        return output.substring(headerEnd, footerStart).trim();
    }

    /**
     * Throws any Throwable, checked or not, without wrapping it. T is inferred as a runtime type
     * at each call, so callers need no throws clause, and the return type only lets them write
     * throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
