/*
 * A serializable file-table record holding a name, a display name, a type byte, a list of string
 * entries and a flag. writeFields and readFields stream these fields in one fixed order, and
 * newInstance gives an empty record for readFields to fill.
 */
package com.ixdaria.backup;

import java.util.ArrayList;

/*
 * Simple implementation of a file table entry.
 */
public class SimpleFileTableEntry extends SerializableItem
{	
	private String name;	
	private String displayName;
				
	private byte type;	
		
	/**
	 * Holds only Strings, because writeFields casts each element to String.
	 */
	private ArrayList entries = new ArrayList(); 
								
	private boolean flagged = false;
	
	public SimpleFileTableEntry()
	{
		// Placeholder text fills all three strings until readFields or the other constructors
		// supply real values.
		this(
			"SIMPLE_FILE_TABLE_ENTY_NOT_INIT",						
			"SIMPLE_FILE_TABLE_ENTY_NOT_INIT",						
			"SIMPLE_FILE_TABLE_ENTY_NOT_INIT",
			(byte)0 );
	}	
	
	public SimpleFileTableEntry( String name, String displayName, byte type )
	{
		this( "SIMPLE_FILE_TABLE_ENTY_NOT_INIT", name, displayName, type );
	}
	
	public SimpleFileTableEntry( 				
		String parentKey,
		String name, 
		String displayName, 
		byte type )
	{
		super( parentKey );
						
		this.name = name;				
		this.displayName = displayName;
		this.type = type;		
	}	
	
	/**
	 * The order here must match readFields exactly: name, display name, type, entry count, each
	 * entry, then the flag. writeUTF rejects null, so name, displayName and every entry must be
	 * non-null.
	 */
	public final void writeFields(java.io.DataOutput out)
		throws java.io.IOException
	{
		out.writeUTF( name );		
		out.writeUTF( displayName );
		out.writeByte( type );
		out.writeInt( entries.size() );
		for( int i = 0; i < entries.size(); i++ )
		{
			out.writeUTF( (String)entries.get(i) );
		}
		out.writeBoolean( flagged );		
	}
	
	/**
	 * Entries are appended to the existing list rather than replacing it, so reading into a record
	 * that already has entries keeps the old ones.
	 */
	public final void readFields(java.io.DataInput in)
		throws java.io.IOException
	{
		name = in.readUTF();		
		displayName = in.readUTF();
		type = in.readByte();
		int entriesSize = in.readInt();
		for ( int i = 0; i < entriesSize; i++ )
		{
			entries.add( in.readUTF() );
		}
		flagged = in.readBoolean();		
	}
	
	public final boolean isFolder()
	{
		return false;
	}
	
	public final String toString()
	{
		return name + " & " + displayName;
	}
	
	public final TableRecord newInstance()
	{
		return new SimpleFileTableEntry();
	}
	
	/**
	 * For checking if a listed file is marked.
	 */
	public final boolean isFlagged()
	{
		return flagged;
	}
	
	/**
	 * For marking or clearing a listed file.
	 */
	public final void setFlagged(boolean b)
	{
		flagged = b;
	}
	
	public final byte getType()
	{
		return type;
	}
	
	public final void setType( byte newType )
	{
		type = newType;
	}
	
	public final void addEntry( String entry )
	{
		entries.add( entry );
	}
	
	/**
	 * Compares using entry.equals, so entry must not be null.
	 */
	public final boolean containsEntry( String entry )
	{
		for( int i = 0; i < entries.size(); i++ )
		{
			String temp = (String) entries.get( i );
			if( entry.equals( temp ) )
			{
				return true;
			}
		}
		return false;
	}
		
	/**
	 * Return the file's name.
	 */
	public final String getName()
	{
		return name;
	}		
			
	/**
	 * Return the display name for type 4, else the file's name.
	 */
	public final String getDisplayName()
	{
		if ( type != 4 )
		{
			return name;	
		}
		return displayName;
	}		
}
