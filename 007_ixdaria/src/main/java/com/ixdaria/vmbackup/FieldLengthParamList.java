/*
 * Keeps an ordered list of named fields and serializes them as one block framed by a begin entry
 * and an end entry, named "B" and "E" with value "Y". Callers build the list with add or set, read
 * values by name, and turn it into bytes with getBytes or write. The parse methods replace the
 * list by rebuilding it from a byte array or a stream. Marker entries are never kept in the list,
 * because add discards them, so size, getBytes and write add the marker bytes themselves around
 * the stored fields.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.afc.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;

public class FieldLengthParamList implements ParamList
{
	/**
	 * Marker written before every block; its serialized bytes are cached in beginBytes so size,
	 * getBytes and write reuse them.
	 */
	protected static final FieldEntry beginBlock = new FieldEntry("B", "Y");

	protected static final byte[] beginBytes = beginBlock.toBytes();

	protected static final FieldEntry endBlock = new FieldEntry("E", "Y");

	protected static final byte[] endBytes = endBlock.toBytes();

	/**
	 * Entries are kept in insertion order and looked up by scanning from the front, so when names
	 * repeat the first match wins.
	 */
	protected LinkedList fields = new LinkedList();

	public FieldLengthParamList()
	{
	}

	public FieldLengthParamList(byte[] pStreamData) throws ParamException
	{
		parse(pStreamData);
	}

	public void add(String pName, String pValue)
	{
		add(new FieldEntry(pName, pValue));
	}

	public void add(ParamField param)
	{
		// Dropping markers here lets every parse path store only data fields, with equality
		// decided by the field class.
		if (beginBlock.equals(param) || endBlock.equals(param))
		{
			return;
		}
		fields.add(param);
	}

	public void add(String pName, byte[] pValue)
	{
		add(new FieldEntry(pName, pValue));
	}

	public void add(String pName, byte[] pValue, int pOffset, int pLen)
	{
		add(pName, pValue, pOffset, pLen, true);
	}

	public void add(String pName, byte[] pValue, int pOffset, int pLen, boolean pClone)
	{
		add(new FieldEntry(pName, pValue, pOffset, pLen, pClone));
	}

	public void remove(String pName)
	{
		for (Iterator iter = fields.iterator(); iter.hasNext();)
		{
			FieldEntry fEntry = (FieldEntry) iter.next();

			if (fEntry == null)
			{
				continue;
			}

			String fieldName = fEntry.getName();
			if (fieldName.equals(pName))
			{
				//delete from the parameter list
				iter.remove();
				break;
			}
		}
	}

	public long getLong(String pName)
	{
		// A missing field reads as 0; a present value that is not a number makes Long.parseLong
		// throw NumberFormatException.
		if (getString(pName) == null)
		{
			return 0;
		}

		return Long.parseLong(getString(pName));
	}

	public String getString(String pName)
	{
		try
		{
			byte[] bytes = getBytes(pName);
			if (bytes == null)
			{
				return null;
			}
			return new String(bytes, "UTF8");
		}
		catch (UnsupportedEncodingException ex)
		{
			return "Encoding Exception";
		}
	}

	public void set(String pName, long pValue)
	{
		set(pName, Long.toString(pValue));
	}

	public void set(String pName, String pValue)
	{
		// A null value is kept as FieldEntry.EMPTY, so the name stays in the list instead of being
		// removed.
		if (pValue == null)
		{
			set(pName, FieldEntry.EMPTY, false);
			return;
		}

		// The UTF-8 encoding yields a new array, so it is passed on below without a further clone.
		byte[] bytes = null;
		try
		{
			bytes = pValue.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException ex)
		{
			bytes = pValue.getBytes();
		}
		set(pName, bytes, false);
	}

	public void set(String pName, byte[] pValue)
	{
		set(pName, pValue, true);
	}

	public void set(String pName, byte[] pValue, boolean pClone)
	{
		FieldEntry fEntry;

		// Only the first entry with the name is updated in place through setValue; if none
		// matches, a new entry covering the whole array is appended, cloned when pClone is true.
		for (int i = 0; i < fields.size(); i++)
		{
			fEntry = (FieldEntry) fields.get(i);
			String fieldName = fEntry.getName();

			if (fieldName.equals(pName))
			{
				fEntry.setValue(pValue);
				return;
			}
		}

		// Not in list, add 
		add(new FieldEntry(pName, pValue, 0, pValue.length, pClone));
	}

	public String[] getNames()
	{
		String[] arName = new String[fields.size()];

		for (int i = 0; i < fields.size(); i++)
		{
			arName[i] = ((FieldEntry) fields.get(i)).getName();
		}

		return arName;
	}

	public int size()
	{
		// Serialized length is the begin marker, plus the length of each non-null field, plus the
		// end marker; getBytes sizes its buffer from this.
		int theSize = beginBytes.length;
		for (Iterator iter = fields.iterator(); iter.hasNext();)
		{
			FieldEntry field = (FieldEntry) iter.next();
			if (field != null)
			{
				theSize += field.getLength();
			}
		}
		theSize += endBytes.length;
		return theSize;
	}

	public byte[] getBytes(String pName)
	{
		for (Iterator iter = fields.iterator(); iter.hasNext();)
		{
			FieldEntry field = (FieldEntry) iter.next();
			if (field != null && field.getName().equals(pName))
			{
				return field.getValue();
			}
		}
		return null;
	}

	public int write(OutputStream pOut) throws IOException
	{
		pOut.write(beginBytes);
		int theWrittenSize = beginBytes.length;
		for (Iterator iter = fields.iterator(); iter.hasNext();)
		{
			FieldEntry field = (FieldEntry) iter.next();
			if (field != null)
			{
				theWrittenSize += field.write(pOut);
			}
		}
		pOut.write(endBytes);
		return theWrittenSize + endBytes.length;
	}

	public int write(String pLabel, OutputStream pOut) throws IOException
	{
		if (pLabel == null)
		{
			throw new IOException("[FieldLengthParamList.write] sName is empty");
		}

		// Frame layout: 'P', label length, label bytes, block length, block, then a closing 'P',
		// with each length counted as four bytes. For a two-byte label and a 20-byte block the
		// total is 1+4+2+4+20+1 = 32.
		pOut.write((byte) 'P');

		byte[] bLabel = pLabel.getBytes("UTF8");
		int iTotal = 1 + 4 + bLabel.length;
		pOut.write(ByteUtil.toBytes(bLabel.length));
		pOut.write(bLabel);

		int iLen = size();
		iTotal += (4 + iLen + 1);
		pOut.write(ByteUtil.toBytes(iLen));
		write(pOut);
		pOut.write((byte) 'P');

		return iTotal;
	}

	public int writeValue(String pName, OutputStream pOut) throws IOException
	{
		for (Iterator iter = fields.iterator(); iter.hasNext();)
		{
			FieldEntry field = (FieldEntry) iter.next();
			if (field.getName().equals(pName))
			{
				return field.writeValue(pOut);
			}
		}
		// Returns 0 when no field has that name.
		return 0;
	}

	public String getString()
	{
		try
		{
			return new String(getBytes(), "UTF8");
		}
		catch (UnsupportedEncodingException ex)
		{
			return "Unsupported Encoding Exception";
		}
	}

	public byte[] getBytes()
	{
		int theOffset = 0;
		byte[] theList = new byte[size()];

		System.arraycopy(beginBytes, theOffset, theList, theOffset, beginBytes.length);
		theOffset += beginBytes.length;

		for (Iterator iter = fields.iterator(); iter.hasNext();)
		{
			FieldEntry field = (FieldEntry) iter.next();
			if (field != null)
			{
				// copyTo returns how many bytes it copied, which moves the offset on so fields sit
				// back to back between the markers.
				theOffset += field.copyTo(theList, theOffset);
			}
		}

		System.arraycopy(endBytes, 0, theList, theOffset, endBytes.length);

		return theList;
	}

	public void parse(byte[] pData) throws ParamException
	{
		parse(pData, 0);
	}

	public void parse(byte[] pData, int pOffset) throws ParamException
	{
		// Replaces any earlier contents. Reading stops at the end marker or at the end of the
		// array; the leading begin marker is parsed like any entry, but add drops it. Data holding
		// begin, one field and end therefore yields a one-field list.
		fields = new LinkedList();

		for (; pData.length > pOffset;)
		{
			ParamField entry = FieldEntry.parse(pData, pOffset);

			if (entry.equals(endBlock))
			{
				break;
			}
			add(entry);
			pOffset += entry.getLength();
		}
	}

	public void parse(InputStream pStream) throws IOException
	{
		fields = new LinkedList();
		// Reads until FieldEntry.read returns null; markers from the stream are dropped by add.
		while (true)
		{
			FieldEntry theEntry = FieldEntry.read(pStream);
			if (theEntry == null)
			{
				break;
			}
			add(theEntry);
		}
	}

	public void parse(InputStream pStream, int pLen) throws IOException
	{
		int len = pLen;
		fields = new LinkedList();
		// len counts down by each entry's length, so reading stops once pLen bytes of entries have
		// been read; an entry that crosses the limit is still kept.
		while (len > 0)
		{
			FieldEntry theEntry = FieldEntry.read(pStream);
			if (theEntry == null)
			{
				break;
			}
			len -= theEntry.getLength();
			add(theEntry);
		}
	}

	public boolean isEmpty()
	{
		return fields.isEmpty();
	}

	public boolean isCompleteBlock()
	{
		FieldEntry fieldBegin = (FieldEntry) fields.getFirst();
		FieldEntry fieldEnd = (FieldEntry) fields.getLast();
		return fieldBegin.getName().equals("B") && fieldEnd.getName().equals("E");
	}

	public void clear()
	{
		fields.clear();
	}

	public String toString()
	{
		// Decodes with the platform default charset, whereas getString() decodes as UTF-8.
		return new String(getBytes());
	}
}
