package com.ixdaria.backup;

import com.ixdaria.obc.BaseRequest;

import java.util.Collection;
import java.util.Iterator;

/**
 * This {@code BackupServerRequest} class holds the HTTP and HTTPS
 * addresses and ports of a backup server and writes them into a
 * protocol message.
 */
public class BackupServerRequest extends BaseRequest
{
    /**
     * Indicates whether the backup server entry is enabled or not.
     */
    boolean enabled; // mark it default to false
    
    private String reqId;
    
    private String version;
    
    /**
     * HTTP addresses.
     */
    private Collection httpAddresses; //of type Collection<String>
    
    /**
     * Common HTTP port for the HTTP addresses.
     */
    private String httpPort;

    /**
     * HTTPS addresses.
     */
    private Collection httpsAddresses; //of type Collection<String>
    
    /**
     * Common HTTPS port for the HTTPS addresses.
     */
    private String httpsPort;

    private String product;
    
    /**
     * The message is reset first, so repeated calls do not pile up old entries. Keys are written
     * in this order: VENDOR, REQ_ID, VERSION, HTTP_ADDRESS<n>, HTTP_PORT, HTTPS_ADDRESS<n>,
     * HTTPS_PORT, PRODUCT. Ports and product are put even when they are null.
     */
    public final byte[] toByteArray()
    {
        super.reset();
        put( "VENDOR", "Ixdaria" );
        put( "REQ_ID" , reqId );
        put( "VERSION", version );
        
        // Indexes follow the collection's iteration order and start at 0, e.g. two addresses give
        // HTTP_ADDRESS0 and HTTP_ADDRESS1. The HTTPS numbering restarts at 0.
        int i = 0;
        if( httpAddresses != null )
        {
            if( httpAddresses.size() > 0 )
            {
                for(Iterator itr = httpAddresses.iterator(); itr.hasNext(); ) 
                {
                    // Every element must be a String, otherwise the cast throws
                    // ClassCastException.
                    put( "HTTP_ADDRESS" + i, (String) itr.next());
                    i++;
                }
            }
        }
        put( "HTTP_PORT" , httpPort );
        
        if( httpsAddresses != null )
        {
            i = 0;
            if( httpsAddresses.size() > 0 )
            {
                for(Iterator itr = httpsAddresses.iterator(); itr.hasNext(); ) 
                {
                    put( "HTTPS_ADDRESS" + i, (String) itr.next());
                    i++;
                }
            }
        }
        put( "HTTPS_PORT" , httpsPort );
        
        put( "PRODUCT", product );
        return super.toByteArray();
    }
    
    /**
     * Returns whether this server entry is enabled.
     * @return true if the entry is enabled; false otherwise.
     */
    public final boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Returns the HTTP addresses of the backup server.
     */
    public final Collection getHttpAddresses()
    {
        return httpAddresses;
    }

    /**
     * Returns the HTTP port of the backup server.
     */
    public final String getHttpPort()
    {
        return httpPort;
    }
    
    /**
     * Returns the HTTPS addresses of the backup server.
     */
    public final Collection getHttpsAddresses()
    {
        return httpsAddresses;
    }

    /**
     * Returns the HTTPS port of the backup server.
     */
    public final String getHttpsPort()
    {
        return httpsPort;
    }
    
    /**
     * Only the other entry decides what is compared. If the other entry is disabled, the result is
     * true. If it is enabled, each address collection is compared only when the other has both the
     * addresses and the matching port. Both ports are always compared.
     */
    public final boolean equals(Object o)
    {
        if(o == null) return false;
        if( !(o instanceof BackupServerRequest) ) return false;
        BackupServerRequest other = (BackupServerRequest)o;
        
        if( other.isEnabled() )
        {
            // compare the HTTP addresses only when the other entry has both addresses and port
            if( 
                (other.getHttpAddresses() != null && other.getHttpPort() != null ) 
                )
            {
                // Collections match when the sizes are equal and every address of the other is
                // contained here, so order does not matter.
                if( getHttpAddresses() == null || other.getHttpAddresses().size() != getHttpAddresses().size() ) return false;
                
                for( Iterator itr = other.getHttpAddresses().iterator(); itr.hasNext(); )
                {
                    if( !getHttpAddresses().contains( (String) itr.next() ) )
                        return false;
                }
            }
            
            // compare the HTTPS addresses only when the other entry has both addresses and port
            if( (other.getHttpsAddresses() != null && other.getHttpsPort() != null ) )
            {
                if( other.getHttpsAddresses().size() != getHttpsAddresses().size() ) return false;
                
                for( Iterator itr = other.getHttpsAddresses().iterator(); itr.hasNext(); )
                {
                    if( !getHttpsAddresses().contains( (String) itr.next() ) )
                        return false;
                }
            }

            if( other.getHttpPort() == null ? getHttpPort() != null : !other.getHttpPort().equals( getHttpPort() ) )
            {
                return false;
            }

            if( other.getHttpsPort() == null ? getHttpsPort() != null : !other.getHttpsPort().equals( getHttpsPort() ) )
            {
                return false;
            }
        }
        
        return true;
    }
}
