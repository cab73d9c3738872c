package com.ixdaria.encryptedio;

import java.io.File;
import java.util.Comparator;

/**
 * BlockFileComparator orders block files: directories before files, and files
 * by the number in front of ".dat"
 */
class BlockFileComparator implements Comparator  
{
 	public int compare( Object left, Object right )
 	{
 		if( left == null || right == null )
 		{
 			return 0;
 		}
 		
 		if( left instanceof File )
 		{
 			File fo1 = (File)left;
 			File fo2 = (File)right;
 			
 			if( fo1.isFile() && fo2.isDirectory() ) // files sort after directories
 			{
 				return 1;
 			}
 			
 			if( fo2.isFile() && fo1.isDirectory() )
 			{
	 			return -1; // directories sort before files
	 		}
 			
 			String fo1Name = fo1.getName();
 			String fo2Name = fo2.getName();
 			
 			if( fo1Name == null )
 			{
 				return -1;
 			}
 			
 			int dot1 = fo1Name.indexOf( ".dat" );
 			
 			if( dot1 == -1 ) // no .dat in the name
 			{
 				return ( fo2Name != null && fo2Name.indexOf( ".dat" ) == -1 ) ? fo1Name.compareTo( fo2Name ) : -1;
 			}
 			
 			int timestamp1 = Integer.parseInt( fo1Name.substring( 0, dot1 ) );
 			
 			if( fo2Name == null )
 			{
 				return 1;
 			}
 			
 			int dot2 = fo2Name.indexOf( ".dat" );
 			
 			if ( dot2 == -1 ) // no .dat in the name
 			{
 				return 1;
 			}
 			
 			int timestamp2 = Integer.parseInt( fo2Name.substring( 0, dot2 ) );
 			
 			return ( timestamp1 > timestamp2 ) ? 1 : -1; // ascending by number
 		}
 		
 		return 0;
 	}
 }
