/*
 * Holds one value record made of a row id, an optional key sequence and a byte content array. It
 * moves the content in and out of caller buffers through the DataStream read, write and finish
 * calls. The copy constructor and clone duplicate all three parts. Equality compares all three,
 * while the hash uses only the row id, so equal values hash alike.
 */
package com.ixdaria.backup;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Arrays;

public class SimpleBptreeValue implements DataStream, BdbConstants
{
	private byte[] content;

	private ByteSequence ikey;

	private RowId rowId;

	public SimpleBptreeValue()
	{}

	public SimpleBptreeValue( SimpleBptreeValue from )
	{
		// The row id is rebuilt through RowId's copy constructor and the key is cloned when
		// present; the private constructor then copies the content array.
		this( new RowId( from.rowId ), from.content, ( ByteSequence ) ( from.ikey == null ? null : from.ikey.clone() ) );
	}

	private SimpleBptreeValue( RowId rowId, byte[] content, ByteSequence iKey )
	{
		this.rowId = rowId;
		ikey = iKey;
		if ( content == null )
		{
			this.content = null;
		}
		else
		{
			this.content = new byte[content.length];
			System.arraycopy( content, 0, this.content, 0, content.length );
		}
	}

	public final RowId getHandler()
	{
		return rowId;
	}

	public final void setHandler( RowId rowId )
	{
		this.rowId = rowId;
	}

	public final ByteSequence getState()
	{
		return ikey;
	}

	public final void setState( ByteSequence iKey )
	{
		ikey = iKey;
	}

	/**
	 * Copies the whole content to offset, ignoring len, and returns the position just past it.
	 * With a null buf nothing is copied, so the call only reports where the data would end; for
	 * example, offset 10 with 6 content bytes returns 16.
	 */
	public int write( byte[] buf, int offset, int len ) throws BlockFileException
	{
		if ( buf != null )
		{
			System.arraycopy( content, 0, buf, offset, content.length );
		}
		return offset + content.length;
	}

	public int finish() throws BlockFileException
	{
		return content.length;
	}

	/**
	 * Replaces content with a fresh array of exactly len bytes taken from buf at offset, and
	 * returns the next read position.
	 */
	public int read( byte[] buf, int offset, int len )
	{
		int startOffset = offset;
		content = new byte[len];
		System.arraycopy( buf, offset, content, 0, len );
		return startOffset + len;
	}

	/**
	 * Any argument that is not a SimpleBptreeValue, null included, raises a RuntimeException
	 * rather than returning false. When either side lacks a row id, the result is false.
	 */
	public boolean equals( Object other )
	{
		// throw exception if other is not of the same type
		if ( !( other instanceof SimpleBptreeValue ) )
		{
			throw new RuntimeException( "[IBptree.SimpleValue.compareTo] other is not of SimpleRow type!" );
		}

		if ( rowId != null && ( ( SimpleBptreeValue ) other ).rowId != null )
		{
			return ( rowId.equals( ( ( SimpleBptreeValue ) other ).getHandler() )
				&& ( ikey == null ? ( ( SimpleBptreeValue ) other ).ikey == null : ikey.equals( ( ( SimpleBptreeValue ) other ).ikey ) ) && Arrays
				.equals( content, ( ( SimpleBptreeValue ) other ).content ) );
		}
		else
		{
			return false;
		}
	}

	public int hashCode()
	{
		return ( rowId == null ) ? -1 : rowId.hashCode();
	}

	/**
	 * Content is decoded as UTF-8; the doubled quotes in the pattern print as single quotes around
	 * each part.
	 */
	public String toString()
	{
		try
		{
			return MessageFormat.format( "[IBptree.SimpleValue] IKey=''{0}'' RowID=''{1}'' Content=''{2}''",
				( new String[]
				{ ikey == null ? "null" : ikey.toString(), rowId == null ? "null" : rowId.toString(),
						content == null ? "null" : new String( content, "UTF8" ) } ) );
		}
		catch ( UnsupportedEncodingException e )
		{
			throw new RuntimeException( "[IBptree.SimpleValue.toString] UnsupportedEncodingException=" + e.getMessage() );
		}
	}

	public Object clone()
	{
		// a memory based deep clone
		return new SimpleBptreeValue( this );
	}
}
