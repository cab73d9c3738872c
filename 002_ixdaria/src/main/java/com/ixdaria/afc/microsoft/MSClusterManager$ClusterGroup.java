/*
 * Models one cluster group, inheriting name, server and handle from MSCluster and adding an id, a
 * status code, preferred and current owner nodes, two raw property blocks and a list of resources.
 * write and parseBytes form a matched binary encoding: write lays out name, id, preferred nodes
 * and the two property blocks, and parseBytes reads them back in the same order, returning the
 * index just past the record. getBytesSize sizes a record by running write without a buffer, so
 * write() can allocate an exact array before filling it. Status, current owner and resources are
 * not part of the encoding and exist only in memory.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MSClusterManager$ClusterGroup extends MSClusterManager$MSCluster
{
    /**
     * Live list of resource objects; getClusterResource hands out this same list, so callers and
     * the manager's path cache see later additions.
     */
    private ArrayList resources = new ArrayList();

    /**
     * Defaults to 0, which getStatusString reports as "Online" until a real status is set; a
     * subclass may read the same field with its own code table.
     */
    protected int status = 0; // Status

    /**
     * Ordered node names; write and parseBytes keep the order, and parseBytes replaces the list
     * with a new one.
     */
    protected ArrayList preferredNodes = new ArrayList(); // PreferOwner
                                                            // Nodes

    protected byte[] commonProperties; // Common Properties

    /**
     * Both property blocks stay null until set or parsed; write reads their lengths, so both must
     * be set before a record is encoded.
     */
    protected byte[] privateProperties; // Private Properties

    private String currentOwner; // Current Own Node

    /**
     * Set by parseBytes or by the manager's init from a resource's "Vmid" property; getPathName
     * returns it, so it becomes the group's segment in the manager's cache keys.
     */
    private String id;

    public MSClusterManager$ClusterGroup( String server )
    {
        super( server );
    }

    public void setID( String id )
    {
        this.id = id;
    }

    public String getID()
    {
        return id;
    }

    /**
     * The new resource takes this group's id at the time of the call as its group name, so a later
     * setID does not reach resources already added.
     */
    public void addClusterResource( String resourceName )
    {
        MSClusterManager$ClusterGroupResource clusterResource = 
            new MSClusterManager$ClusterGroupResource( getServer(), id );
        clusterResource.setName( resourceName );
        addClusterResource( clusterResource );
    }

    public void addClusterResource( MSClusterManager$ClusterGroupResource resource )
    {
        resources.add( resource );
    }

    public ArrayList getClusterResource()
    {
        return resources;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    public int getStatus()
    {
        return status;
    }

    public ArrayList getPreferredNode()
    {
        return preferredNodes;
    }

    public void addPreferredNode( String preferNode )
    {
        preferredNodes.add( preferNode );
    }

    /**
     * Stores the value shown as the current owner by toString; it is not encoded by write.
     */
    public void setCurrentOwner( String preferCreationTime )
    {
        currentOwner = preferCreationTime;
    }

    public String getCurrentOwner()
    {
        return currentOwner;
    }

    public void addCommonProperties( byte[] commonProp )
    {
        // Copies the caller's array, so later changes to it do not alter the stored block; a null
        // argument fails on its length. The getter returns the stored array itself, not a copy.
        commonProperties = new byte[commonProp.length];
        System.arraycopy( commonProp, 0, commonProperties, 0, commonProp.length );
    }

    public byte[] getCommonProperties()
    {
        return commonProperties;
    }

    public void addPrivateProperties( byte[] privateProp )
    {
        // Same copy rule as the common block, applied to the private block.
        privateProperties = new byte[privateProp.length];
        System.arraycopy( privateProp, 0, privateProperties, 0, privateProp.length );
    }

    public byte[] getPrivateProperties()
    {
        return privateProperties;
    }

    public String getStatusString()
    {
        // Codes 0 to 4 map to group states; any other value, including negative ones, gives
        // "Unknown".
        switch( status )
        {
            case 0: // CLUSTER GROUP ONLINE
                return "Online";
            case 1: // CLUSTER GROUP OFFLINE
                return "Offline";
            case 2: // CLUSTER GROUP FAILED
                return "Failed";
            case 3: // CLUSTER GROUP PARTIAL ONLINE
                return "PartialOnline";
            case 4: // CLUSTER GROUP PENDING
                return "Pending";
            default:
                return "Unknown";
        }
    }

    /**
     * The path segment is the id, not the name, so a group whose id was never set yields null
     * here.
     */
    public String getPathName()
    {
        return this.getID();
    }

    /**
     * A property block that was never set is shown as null rather than by its length.
     */
    public String toString()
    {
        String preferNodes = "";
        ArrayList preferredNodes = getPreferredNode();
        // Each node is followed by one space, so nodes "A" and "B" print as "A B " with a trailing
        // space.
        for( int i = 0; i < preferredNodes.size(); i++ )
        {
            preferNodes = preferNodes + preferredNodes.get( i );
            ;
            preferNodes = preferNodes + " ";
        }

        String cgValue = "Group Name=" + this.getName() + " Status=" + this.getStatusString()
                + " Current Owner=" + this.getCurrentOwner() + " PreferOwner=" + preferNodes
                + " CommonProperties=" + (commonProperties == null ? null : commonProperties.length)
                + " PrivateProperties=" + (privateProperties == null ? null : privateProperties.length);
        return cgValue;
    }

    public int getBytesSize() throws IOException
    {
        // Runs the encoder from offset 0 with no target buffer and no length limit; the end index
        // it returns is the byte count. For a subclass the call dispatches to its overriding
        // write, so the count covers the extra fields too.
        return this.write( null, 0, Integer.MAX_VALUE );
    }

    /**
     * Two passes over the same fields, one to size the array and one to fill it, so the result is
     * exactly as long as the encoded record.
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

    /**
     * Layout, in order: name, id, preferred-node count as an int followed by each node, then each
     * property block as a short length followed by its bytes; a block of 65535 bytes or more has
     * the short 0xFFFF and then its length as an int. parseBytes reads the same order, so change
     * both together.
     */
    public int write( byte[] data, int offset, int length ) throws IOException
    {
        try
        {
            // variables
            int index = offset;

            // write name
            index = StringUtil.writeString( this.getName(), "UTF8", data, index, true );

            // write id
            index = StringUtil.writeString( this.getID(), "UTF8", data, index, true );

            // write preferred node count
            index = ByteUtil.writeInt( this.preferredNodes.size(), data, index, true );
            // Each node string follows the count written just above, which the reader uses to know
            // how many strings to read.
            for( int i = 0; i < this.preferredNodes.size(); i++ )
            {
                // write preferred nodes
                index = StringUtil.writeString( (String) this.preferredNodes.get( i ), "UTF8", data, index, true );
            }

            // write common property data
            index = ByteUtil.writeShort( (short) Math.min( this.commonProperties.length, 0xFFFF ), data, index, true );
            // The short is the block length capped at 0xFFFF; at 0xFFFF or more the real length
            // follows as an int. For 70000 bytes the short is 0xFFFF and the int 70000; a block of
            // exactly 65535 also takes the int form because the reader treats 0xFFFF as the
            // marker, while 100 bytes give just the short 100.
            if( this.commonProperties.length >= 0xFFFF )
                index = ByteUtil.writeInt( this.commonProperties.length, data, index, true );
            index = ByteUtil.writeBytes( this.commonProperties, data, index );

            // write private property data
            index = ByteUtil.writeShort( (short) Math.min( this.privateProperties.length, 0xFFFF ), data, index, true );
            if( this.privateProperties.length >= 0xFFFF )
                index = ByteUtil.writeInt( this.privateProperties.length, data, index, true );
            index = ByteUtil.writeBytes( this.privateProperties, data, index );

            // The returned index is offset plus the bytes written, which getBytesSize relies on
            // with offset 0.
            return index;
        }
        catch( UnsupportedEncodingException e )
        {
            // The encoding failure is rewrapped with only its message text, so callers see a plain
            // IOException.
            throw new IOException( "[BackupFile.write] " + "Unexpected UnsupportedEncodingException" + ", "
                    + "error=" + e.getMessage() );
        }
    }

    public int parseBytes( byte[] data ) throws IOException
    {
        // Reads from the start of the array with the whole array as the allowed range.
        return this.parseBytes( data, 0, data.length );
    }

    public int parseBytes( byte[] data, int offset, int length ) throws IOException
    {
        // One buffer is reused for every string read; each value is copied out with toString
        // before the next read.
        StringBuffer tmpBuf = new StringBuffer( 1024 );
        int index = offset;

        // Every failure in this block, including the range check below, is rethrown as a new
        // IOException carrying only the message text, so the original cause and stack are not
        // kept.
        try
        {

            // parse name
            index = StringUtil.readString( data, index, true, "UTF8", tmpBuf );
            this.setName( tmpBuf.toString() );
            // parse id
            index = StringUtil.readString( data, index, true, "UTF8", tmpBuf );
            this.setID( tmpBuf.toString() );

            // parse preferred nodes
            int numPreferredNodes = ByteUtil.readInt( data, index, true );
            index += 4;
            // A negative count makes the ArrayList constructor throw, which the catch below turns
            // into an IOException.
            preferredNodes = new ArrayList( numPreferredNodes );
            for( int i = 0; i < numPreferredNodes; i++ )
            {
                // parse preferred node name
                index = StringUtil.readString( data, index, true, "UTF8", tmpBuf );
                String prefferedNodeName = tmpBuf.toString();
                this.preferredNodes.add( i, prefferedNodeName );
            }

            // parse common property data
            // The short length is read unsigned; 0xFFFF means the length follows as an int.
            int commonPropertiesLength = ByteUtil.readShort( data, index, true ) & 0xFFFF;
            index += 2;
            // 0xFFFF is the marker written for long blocks; any smaller value is the block length
            // itself, including 0 for an empty block.
            if( commonPropertiesLength == 0xFFFF )
            {
                commonPropertiesLength = ByteUtil.readInt( data, index, true );
                index += 4;
            }
            this.commonProperties = new byte[commonPropertiesLength];
            index = ByteUtil.readBytes( data, index, this.commonProperties );

            // parse private property data
            int privatePropertiesLength = ByteUtil.readShort( data, index, true ) & 0xFFFF;
            index += 2;
            if( privatePropertiesLength == 0xFFFF )
            {
                privatePropertiesLength = ByteUtil.readInt( data, index, true );
                index += 4;
            }
            this.privateProperties = new byte[privatePropertiesLength];
            index = ByteUtil.readBytes( data, index, this.privateProperties );

            // check if going beyond range
            if( index > (length + offset) )
            {
                // Bounds are checked only after every field has been read, and against offset plus
                // length rather than the array size.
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
