/*
 * Wraps a backup file entry and recovers its cluster resource dependencies by decoding the entry's
 * file-permission string and parsing it as cluster group resource bytes.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.vmbackup.ByteArrayUtil;
import com.ixdaria.encryptedio.FileEntry;

import java.util.ArrayList;

public class BackupFileClusterResource extends FileEntry
{
	ArrayList dependencies = null;
	
	public BackupFileClusterResource(FileEntry item)
	{
		super(item);		
		// Any decode or parse failure is swallowed, which leaves dependencies null.
		try{
        MSClusterManager$ClusterGroupResource objClusterGroupResource =  new MSClusterManager$ClusterGroupResource("","");
        objClusterGroupResource.parseBytes(ByteArrayUtil.decode(item.getFilePermission()));
        dependencies = new ArrayList(objClusterGroupResource.getDependencies());
        
		}catch(Exception e){}
	}
	
	public ArrayList getDependencies()
	{
		return dependencies;
	}
}
