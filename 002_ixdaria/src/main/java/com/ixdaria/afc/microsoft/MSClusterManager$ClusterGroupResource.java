/*
 * Models one resource inside a cluster group by extending ClusterGroup with a type name, a list of
 * dependency names, a map of readable private properties and the owning group's name. Its encoding
 * is the whole group record followed by the type string, a dependency count and each dependency
 * name; write and parseBytes each run the group's version first and then handle the extra fields
 * in that order. The display property map and group name are kept only in memory; the manager
 * reads "Vmid" from the map to set a group's id.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class MSClusterManager$ClusterGroupResource extends MSClusterManager$ClusterGroup
{
    /**
     * Replaced with a fresh list by parseBytes; getDependencies returns this live list.
     */
    private ArrayList dependencies = new ArrayList();

    private String type;

    /**
     * Filled through addDisplayPrivateProperties; a repeated key overwrites the earlier value.
     */
    private HashMap displayPrivateProperties = new HashMap();

    private String groupName;

    /**
     * Passes the server up through ClusterGroup to MSCluster; the group name is fixed here and has
     * no setter.
     */
    public MSClusterManager$ClusterGroupResource( String server, String groupName )
    {
        super( server );
        this.groupName = groupName;
    }

    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
    }
    
    public void addDisplayPrivateProperties( String key, String value )
    {
        displayPrivateProperties.put( key, value );
    }

    public HashMap getDisplayPrivateProperties()
    {
        return displayPrivateProperties;
    }

    public ArrayList getDependencies()
    {
        return dependencies;
    }

    public void addDependencies( String anotherName )
    {
        dependencies.add( anotherName );
    }

    public String getGroupName()
    {
        return groupName;
    }

    /**
     * Resource status codes differ from group codes: 1 to 4 are base states, 128 to 130 pending
     * states, and the default status 0 gives "Unknown".
     */
    public String getStatusString()
    {
        switch( status )
        {
            case 1:
                return "Initializing";
            case 2:
                return "Online";
            case 3:
                return "Offline";
            case 4:
                return "Failed";
            case 128:
                return "Pending";
            case 129:
                return "OnlinePending";
            case 130:
                return "OfflinePending";
            default:
                return "Unknown";
        }
    }

    /**
     * The path segment is the resource name, whereas a group uses its id.
     */
    public String getPathName()
    {
        return this.getName();
    }

    /**
     * A property block that was never set is shown as null rather than by its length.
     */
    public String toString()
    {
        String preferNodes = "";
        ArrayList preferredNodes = getPreferredNode();
        for( int i = 0; i < preferredNodes.size(); i++ )
        {
            preferNodes = preferNodes + preferredNodes.get( i );
            ;
            preferNodes = preferNodes + " ";
        }
        
        // Dependencies are joined the same way as preferred nodes, each followed by a space.
        String dependencies = "";
        ArrayList dependenciesList = getDependencies();
        for( int i = 0; i < dependenciesList.size(); i++ )
        {
            dependencies = dependencies + dependenciesList.get( i );
            dependencies = dependencies + " ";
        }
        
        HashMap displayPrivateProperties = getDisplayPrivateProperties();
        String grValue = "Resource Name=" + this.getName( ) + " Type=" + this.getType( ) + " Status="
                + this.getStatusString( ) + " Current Owner=" + this.getCurrentOwner( ) + " PreferOwner="
                + preferNodes + " Dependencies= " + dependencies + " Properies="
                + displayPrivateProperties.toString( ) + " CommonProperties="
                + (this.commonProperties == null ? null : this.commonProperties.length)
                + " PrivateProperties=" + (this.privateProperties == null ? null : this.privateProperties.length);
        return grValue;
    }
    
    /**
     * Sizing goes through the inherited getBytesSize, which dispatches to the write below, so the
     * buffer fits both the group part and the resource fields.
     */
    public byte[] write() throws IOException
    {
        // get length
        int length = this.getBytesSize();
        // create bytes
        byte[] data = new byte[length];

        // write bytes
        this.write( data, 0, length );

        return data;
    }

    public int write( byte[] data, int offset, int length ) throws IOException
    {
        // The group part comes first and its returned index is where the type begins; a failure
        // there already arrives as an IOException and passes through unchanged.
        try {
            // index 
            int index;

            // write super
            index = super.write( data, offset, length );

            // write type
            index = StringUtil.writeString( getType(), "UTF8", data, index, true );

            // The count precedes the names so parseBytes knows how many strings to read.
            index = ByteUtil.writeInt( this.dependencies.size(), data, index, true );
            for( int i = 0; i < this.dependencies.size(); i++ )
            {
                // write resource dependencies
                index = StringUtil.writeString( (String) this.dependencies.get( i ), "UTF8", data, index, true );
            }

            // The end index covers the group part plus type and dependencies, so getBytesSize
            // reports the full resource size.
            return index;
        }
        catch( UnsupportedEncodingException e )
        {
            throw new IOException( "[BackupFile.write] Unexpected UnsupportedEncodingException, error=" + e );
        }
    }

    public int parseBytes( byte[] data ) throws IOException
    {
        return this.parseBytes( data, 0, data.length );
    }

    public int parseBytes( byte[] data, int offset, int length ) throws IOException
    {
        StringBuffer tmpBuf = new StringBuffer( 1024 );
        int index = offset;

        // super.parseBytes checks its own range against offset plus length before this method
        // reads the extra fields and checks again at the end. Any failure, including one already
        // wrapped by the group parser, is wrapped once more, so its message nests the
        // "[ClusterGroup.parse]" prefix twice.
        try {

            // parse super
            index = super.parseBytes( data, index, length );
            // parse type
            index = StringUtil.readString( data, index, true, "UTF8", tmpBuf );
            this.setType( tmpBuf.toString() );
            
            // parse dependencies
            int numDependencies = ByteUtil.readInt( data, index, true );
            index += 4;
            // A negative count makes the ArrayList constructor throw, ending as an IOException
            // from the catch.
            this.dependencies = new ArrayList( numDependencies );
            for( int i = 0; i < numDependencies; i++ )
            {
                // parse dependent resource name
                index = StringUtil.readString( data, index, true, "UTF8", tmpBuf );
                String dependencyName = tmpBuf.toString();
                this.dependencies.add( i, dependencyName );
            }
            
            // check if going beyond range
            if( index > (length + offset) )
            {
                // Same final bound as the group parser, now covering the type and dependencies as
                // well.
                throw new IOException( "[ClusterGroup.parse] iIdx=" + index + " > iLength+iOffset="
                        + (length + offset) );
            }
            else
            {
                return index;
            }
        }
        catch( Exception e )
        {
            // handle exception
            throw new IOException( "[ClusterGroup.parse] Error='" + e.getMessage() + "'" );
        }
    }
}
