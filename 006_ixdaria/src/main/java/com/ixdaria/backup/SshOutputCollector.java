/*
 * Gathers everything an SSH session prints and signals once the footer marker has arrived. The
 * library calls dataReceived to append text, while executeCommand polls waitUntilDone. Both read
 * or write finished only while holding lock, and executeCommand reads output after the session
 * ends.
 */
package com.ixdaria.backup;

import com.jscape.inet.ssh.SshConnectedEvent;
import com.jscape.inet.ssh.SshDataReceivedEvent;
import com.jscape.inet.ssh.SshDisconnectedEvent;
import com.jscape.inet.ssh.SshListener;

class SshOutputCollector implements SshListener {

    
    private final RemoteSshClient owner;
    
    StringBuffer output;
    final Object lock;
    boolean finished;
    
    SshOutputCollector(RemoteSshClient owner) {
        this.owner = owner;
        
        output = new StringBuffer(1024 * 4);
        lock = new Object();
        finished = false;
    }
    
    public void connected(SshConnectedEvent event) {
        
    }

    public void disconnected(SshDisconnectedEvent event) {
        
    }

    public void dataReceived(SshDataReceivedEvent event) {
        
        String outData = event.getData();
        if (outData == null)
            return;
        
        output.append(outData);
        
        //do we have all the output we want?
        
        if (output.indexOf("2/3/5/7/11/13/19/17/10/6/7/SshFooter/1/2/3/5/8/13/21/20/11/5") > -1) {
            // The whole buffer is rescanned after every append, so a footer split across two data
            // events is still found.
            synchronized(lock) {
                finished = true;
                lock.notifyAll();
            }
        }
            
    }
    
    /**
     * Returns true at once if finished is already set. Otherwise it waits up to millis and returns
     * false after a timeout or an interrupt, leaving the caller to loop.
     */
    boolean waitUntilDone(int millis) {
        synchronized(lock) {
            if (finished)
                return true;
            
            try {
                lock.wait(millis);
            } catch(InterruptedException e) {
                // eat it
            }

            return finished;

        }
    }


}
