/*
 * Rebuilds the output of one delta file in a chain, where each cursor is linked to the one before
 * it, and hands the resulting units to a DeltaFileMerger. merge runs on the newest cursor and
 * reads its file in order. Each USE unit there is resolved by mergeRange on the previous cursor,
 * which recurses further back until a cursor with no predecessor passes clipped USE units straight
 * to the merger. Older cursors are read by random access: getDeltaUnit finds the unit covering a
 * data position through three position caches, seeks to the nearest one and reads forward. Each
 * cursor keeps its own input position, dataPos and currentUnit, and these stay in step only if
 * every move goes through seek or the read loop.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import com.ixdaria.afc.util.LogUtil;

class DeltaFileCursor implements DeltaElement
{
	private String logPrefix;

	private DeltaFileMerger merger;

	private DeltaInputFile input;

	private File file;

	/**
	 * Older cursor whose output this delta's USE source offsets refer to; null for the first in
	 * the chain, whose USE units are forwarded without further lookup.
	 */
	private DeltaFileCursor previous;

	private int cacheIndex;
	private DeltaUnitEntry inOrderCache[]; // caching of positions for deltas received in order
	private ArrayList outOrderCache; // caching of position for delta units received out of order
	private DeltaUnitEntry checkpoints[]; // caching of positions spaced up to 1 checkpoint per 8MB
											// of data
	private long dataPos;

	/**
	 * For a USE or APPEND unit, its data spans [dataPos - length, dataPos) and the input sits just
	 * after it in the file.
	 */
	private DeltaUnit currentUnit;

	public DeltaFileCursor(DeltaFileMerger _merger, DeltaInputFile _inputFile, File _file, DeltaFileCursor _previous)
	{
		cacheIndex = 0;
		// The & 7 masks in getDeltaUnit assume exactly eight slots.
		inOrderCache = new DeltaUnitEntry[8]; // for us to cache past 8 requests.
		outOrderCache = new ArrayList(128); // cache positions of out of order requests.
		// Slot n holds the first unit read whose data end falls in bucket n of 2^23 bytes; 131072
		// slots of 2^23 cover 2^40 bytes.
		checkpoints = new DeltaUnitEntry[131072]; // allow for 1 TB of data if necessary.

		merger = _merger;
		input = _inputFile;
		file = _file;
		previous = _previous;
		dataPos = 0;
		currentUnit = null;
		logPrefix = "[" + file.getName() + "][DeltaFile";
	}

	/**
	 * Merge this delta file with the previous ones and pass the result to the merger.
	 */
	public void merge() throws DeltaException, IOException
	{
		long mergedPos = 0;
		DeltaUnit unit;

		// Anything other than a header fails here before the merger sees a single unit.
		if (!((unit = DeltaUnit.read(input)) instanceof DeltaHeaderUnit))
			throw new DeltaException(LogUtil.getPrefix() + logPrefix + ".merge] Invalid delta file format");
		merger.handleUnit(unit); // pass the header unit to the handler

		do
		{
			// Cancellation is checked once per unit, so it takes effect between units and not
			// inside a long mergeRange.
			if (merger.isCancelled()) throw new DeltaCancelledException("");
			
			unit = DeltaUnit.read(input);
			
			// A header unit read inside the loop matches no branch and is dropped.
			if (unit.getType() == DeltaUnit.CLOSE)
			{
				if(DEBUG)
				{
					String sMsg = LogUtil.getPrefix() + logPrefix + ".merge] Close the merge file";
					System.out.println(sMsg);
				}
				merger.handleUnit(unit);
				break;
			}
			else if (unit.getType() == DeltaUnit.USE)
			{
				DeltaUseUnit useUnit = (DeltaUseUnit) unit;
				long lUseLen = useUnit.getLength();
				if (previous == null)
				{
					if(DEBUG)
					{
						String sMsg = LogUtil.getPrefix() + logPrefix +
								".merge] Use full backup file" +
								" lUseLen:" + lUseLen + "(" + com.ixdaria.afc.util.SizeFormatter.format(lUseLen) + ")" +
								" lDataCurPos:" + dataPos + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataPos) + ")" +
								" lMergedPos:" + mergedPos + "(" + com.ixdaria.afc.util.SizeFormatter.format(mergedPos) + ")";
						System.out.println(sMsg);
					}
					merger.handleUnit(unit);
				}
				else
				{
					long lPrevDataStart = useUnit.getSourceOffset();
					// The range is end-exclusive: source offset 1000 with length 100 asks for
					// bytes 1000 to 1099.
					long lPrevDataEnd = lPrevDataStart + useUnit.getLength();
					if(DEBUG)
					{
						String sMsg = LogUtil.getPrefix() + logPrefix +
								".merge] Getting USE data from previous delta." +
								" lUseLen:" + lUseLen + "(" + com.ixdaria.afc.util.SizeFormatter.format(lUseLen) + ")" +
								" lPrevDataStart:" + lPrevDataStart + "(" + com.ixdaria.afc.util.SizeFormatter.format(lPrevDataStart) + ")" +
								" lPrevDataEnd:" + lPrevDataEnd + "(" + com.ixdaria.afc.util.SizeFormatter.format(lPrevDataEnd) + ")" +
								" lMergedPos:" + mergedPos + "(" + com.ixdaria.afc.util.SizeFormatter.format(mergedPos) + ")";
						System.out.println(sMsg);
					}
					// However many units the range splits into, mergedPos below advances by the
					// USE length alone.
					previous.mergeRange(lPrevDataStart, lPrevDataEnd, mergedPos);
				}
				mergedPos += useUnit.getLength();
			}
			else if (unit.getType() == DeltaUnit.APPEND)
			{
				long lAppendLen = ((DeltaAppendUnit) unit).getLength(); // get the length before writing the unit to the merger.
				mergedPos += lAppendLen; // advance by the length of the appended data.
				merger.handleUnit(unit);

				if(DEBUG)
				{
					String sMsg = LogUtil.getPrefix() + logPrefix +
							".merge] Add APPEND data to merged file." +
							" lAppendLen:" + lAppendLen + "(" + com.ixdaria.afc.util.SizeFormatter.format(lAppendLen) + ")" +
							" lMergedPos:" + mergedPos + "(" + com.ixdaria.afc.util.SizeFormatter.format(mergedPos) + ")";
					System.out.println(sMsg);
				}
			}
		}
		while (true);
	}

	/**
	 * Emits units for bytes [range_start, range_end) of this delta's output. USE units are
	 * resolved further back through previous. Each unit the range crosses takes one pass of
	 * the loop.
	 */
	private void mergeRange(long range_start, long range_end, long current_position) throws DeltaException, IOException
	{
		// An empty or inverted range emits nothing. This also ends the loop.
		while (range_start < range_end)
		{

		// Leaves currentUnit covering range_start with dataPos at its data end, so the unit spans
		// [dataPos - length, dataPos).
		DeltaUnit unit = getDeltaUnit(range_start, range_end);
		if (unit.getType() == DeltaUnit.USE)
		{
			DeltaUseUnit useUnit = (DeltaUseUnit) unit;
			long unit_offset = useUnit.getSourceOffset();
			long unit_length = useUnit.getLength();
			
			if (previous == null)
			{
				// The offset inside the unit is range_start minus its data start. Example: source
				// 1000, length 100, dataPos 500 (spanning 400..500) and range 450..480 give 1000 +
				// (100 - 50) = 1050 and length min(500, 480) - 450 = 30.
				long effective_offset = unit_offset + (unit_length - (dataPos - range_start));
				long effective_length = (dataPos <= range_end) ? (dataPos - range_start) : (range_end - range_start);
				DeltaUseUnit mergeUse = new DeltaUseUnit(effective_offset, effective_length);
				merger.handleUnit(mergeUse);
				current_position += effective_length;
			}
			else
			{
				long effective_start = unit_offset + (unit_length - (dataPos - range_start));
				// The end is the unit's source end when the range runs past the unit, or else is
				// pulled back by dataPos - range_end; the example above gives 1000 + 100 - 20 =
				// 1080.
				long effective_end = (dataPos <= range_end) ? (unit_offset + unit_length) : (unit_offset + (unit_length - (dataPos - range_end)));

				// The clipped source range is resolved one level further back, written at the same
				// output position.
				previous.mergeRange(effective_start, effective_end, current_position);
				current_position += (effective_end - effective_start);
			}
		}
		else if (unit.getType() == DeltaUnit.APPEND)
		{
			DeltaAppendUnit append_unit = (DeltaAppendUnit) unit;
			long unit_length = append_unit.getLength();
			byte unit_data[] = append_unit.getData();
			// Index in the array of the byte at range_start: a unit of length 50 ending at dataPos
			// 300 with range 270..400 gives index 20 and length min(300, 400) - 270 = 30.
			long effective_offset = unit_length - (dataPos - range_start);
			int effective_length = (int) (Math.min(dataPos, range_end) - range_start);
			
			// The new unit shares the loaded array; the covering unit's data is present because
			// the read loop loads it or seek re-reads it.
			DeltaAppendUnit mergeAppend = new DeltaAppendUnit(current_position, effective_length, unit_data, (int) effective_offset, effective_length);
			merger.handleUnit(mergeAppend);
			current_position += effective_length;
		}

		range_start = dataPos;
		}
	}

	/**
	 * Compares dataStart with the span [end - length, end). It returns -1 when dataStart is
	 * inside, the gap dataStart - end when the unit ends at or before it, and -2 when the unit
	 * starts after it. Example: span 700..800 gives -1 for 750, 100 for 900 and -2 for 600.
	 */
	private long matchDistance(DeltaUnitEntry unit, long dataStart)
	{
		DeltaUnit deltaUnit = unit.getUnit();
		long unitEnd = unit.getEnd();
		long unitStart = unitEnd - deltaUnit.getLength();
		boolean rangeMatch = unitStart <= dataStart && dataStart < unitEnd;
		
		if (rangeMatch)
			return -1;
		else if (dataStart >= unitEnd)
			return dataStart - unitEnd;
		else
			return -2;
	}

	private void seek(DeltaUnitEntry unit) throws DeltaException, IOException
	{
		// Already on this unit object, so the input and dataPos are taken to match it.
		if (unit.getUnit() == currentUnit) return;
		
		currentUnit = unit.getUnit();
		dataPos = unit.getEnd();

		// readLimited marks an APPEND unit complete when it skipped the data. Re-reading from the
		// unit's own offset loads the bytes and leaves the input after it, just as the other
		// branch does.
		if (currentUnit.isComplete())
		{
			input.seek(currentUnit.getOffset());
			currentUnit = DeltaUnit.read(input);
		}
		else
		{
			input.seek(unit.getStart());
		}
	}

	private DeltaUnit getDeltaUnit(long dataStart, long dataEnd) throws DeltaException, IOException
	{
		// Look for the cached position closest to dataStart before reading further units.
 
		DeltaUnitEntry cacheEntry = null;
		DeltaUnitEntry bestEntry = null;
		long distance;
		// A request at or after dataPos can be met by reading forward; an earlier one needs a
		// cached entry to move back.
		boolean inOrder = (dataPos <= dataStart);
		// Reading on from the current unit counts as a candidate with its forward gap; behind
		// dataPos it is ruled out.
		long bestDistance = (dataStart - dataPos) < 0 ? Long.MAX_VALUE : dataStart - dataPos;


		// Cache 1: Obtain Offset that works with InOrderCache
		for (int i = this.cacheIndex - 1; i <= this.cacheIndex; i++)
		{
			// The loop checks two slots: the last written, (cacheIndex - 1) & 7, and cacheIndex &
			// 7, the next to be overwritten. With cacheIndex 0 the first is slot 7.
			cacheEntry = inOrderCache[i & 7]; // get up to 8 previous InOrderCache
			if (cacheEntry == null) break; // there is no more InOrderCache

			distance = matchDistance(cacheEntry, dataStart);
			if (distance == -1) // check for an exact match
			{
				seek(cacheEntry);
				if(DEBUG)
				{
					long lDistance = dataPos - dataStart;
					String sMsg = LogUtil.getPrefix() + logPrefix + ".getDeltaUnit] Obtained Offset from InOrderCache." +
							" Distance=" + lDistance + "(" + com.ixdaria.afc.util.SizeFormatter.format(lDistance) + ")" +
							" lDataCurPos=" + dataPos + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataPos) + ")" +
							" lDataStart=" + dataStart + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataStart) + ")";
					System.out.println(sMsg);
				}

				return currentUnit;
			}
			else if (distance > -1 && distance < bestDistance) // check for a closer match
			{
				bestDistance = distance;
				bestEntry = cacheEntry;
				if(DEBUG)
				{
					String sMsg = LogUtil.getPrefix() + logPrefix + ".getDeltaUnit] Obtained a closer Offset from InOrderCache." +
							" Distance=" + bestDistance + "(" + com.ixdaria.afc.util.SizeFormatter.format(bestDistance) + ")" +
							" lDataCurPos=" + dataPos + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataPos) + ")" +
							" lDataStart=" + dataStart + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataStart) + ")";
					System.out.println(sMsg);
				}
			}
		}
		
		// Cache 2: Obtain Offset from OutOrderCache
		for (int i = 0; i < outOrderCache.size(); i++)
		{
			cacheEntry = (DeltaUnitEntry) outOrderCache.get(i); // check each OutOrderCache entry
			if (cacheEntry == null) break; // there is no more OutOfOrderCache

			distance = matchDistance(cacheEntry, dataStart);
			if (distance == -1) // check for an exact match
			{
				seek(cacheEntry);
				if(DEBUG)
				{
					long lDistance = dataPos - dataStart;
					String sMsg = LogUtil.getPrefix() + logPrefix + ".getDeltaUnit] Obtained Offset from OutOrderCache." +
							" Distance=" + lDistance + "(" + com.ixdaria.afc.util.SizeFormatter.format(lDistance) + ")" +
							" lDataCurPos=" + dataPos + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataPos) + ")" +
							" lDataStart=" + dataStart + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataStart) + ")";
					System.out.println(sMsg);
				}

				return currentUnit;
			}
			else if (distance > -1 && distance < bestDistance) // check for a closer match
			{
				bestDistance = distance;
				bestEntry = cacheEntry;
				if(DEBUG)
				{
					String sMsg = LogUtil.getPrefix() + logPrefix + ".getDeltaUnit] Obtained a closer Offset from OutOrderCache." +
							" Distance=" + bestDistance + "(" + com.ixdaria.afc.util.SizeFormatter.format(bestDistance) + ")" +
							" lDataCurPos=" + dataPos + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataPos) + ")" +
							" lDataStart=" + dataStart + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataStart) + ")";
					System.out.println(sMsg);
				}
			}
		}

		// Cache 3: Obtain Offset from Checkpoints
		int checkpoint = (int) Math.min(dataStart >> 23, checkpoints.length - 1); // divide by 8MB
		// The start bucket is dataStart >> 23, capped at the last slot; dataStart 20,000,000 gives
		// bucket 2. Entries are keyed by data end, so one ending at or before dataStart lies at or
		// below it.
		for (int i=checkpoint; i>=0; i--)
		{
			cacheEntry = checkpoints[i];
			if (cacheEntry != null)
			{
				distance = matchDistance(cacheEntry, dataStart);
				if (distance == -1) // check for an exact match
				{
					seek(cacheEntry);
					if(DEBUG)
					{
						long lDistance = dataPos - dataStart;
						String sMsg = LogUtil.getPrefix() + logPrefix + ".getDeltaUnit] Obtained a Offset from Checkpoints." +
								" Distance=" + lDistance + "(" + com.ixdaria.afc.util.SizeFormatter.format(lDistance) + ")" +
								" lDataCurPos=" + dataPos + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataPos) + ")" +
								" lDataStart=" + dataStart + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataStart) + ")";
						System.out.println(sMsg);
					}

					return currentUnit;
				}
				else if (distance > -1 && distance < bestDistance) // check for a closer match
				{
					bestDistance = distance;
					bestEntry = cacheEntry;
					if(DEBUG)
					{
						String sMsg = LogUtil.getPrefix() + logPrefix + ".getDeltaUnit] Obtained a closer Offset from Checkpoints." +
								" Distance=" + bestDistance + "(" + com.ixdaria.afc.util.SizeFormatter.format(bestDistance) + ")" +
								" lDataCurPos=" + dataPos + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataPos) + ")" +
								" lDataStart=" + dataStart + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataStart) + ")";
						System.out.println(sMsg);
					}
				}
			}
		}

		// The first unit may end in a later bucket than dataStart, so look above for it.
		for (int j = checkpoint + 1; bestEntry == null && !inOrder && j < checkpoints.length; j++)
		{
			// This runs only when nothing qualified and the request is behind dataPos. The
			// covering unit can end in a higher bucket, so the first non-null one above is tried,
			// and the search stops if that one misses.
			if (checkpoints[j] == null) continue;
			if (matchDistance(checkpoints[j], dataStart) != -1) break;
			seek(checkpoints[j]);
			return currentUnit;
		}

		// If there is a best cache entry, then reset to the closest offset
		if (bestEntry != null)
		{
			seek(bestEntry);
			if(DEBUG)
			{
				long lDistance = dataPos - dataStart;
				String sMsg = LogUtil.getPrefix() + logPrefix + ".getDeltaUnit] Reset Offset to a closer distance." +
						" Distance=" + lDistance + "(" + com.ixdaria.afc.util.SizeFormatter.format(lDistance) + ")" +
						" lDataCurPos=" + dataPos + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataPos) + ")" +
						" lDataStart=" + dataStart + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataStart) + ")";
				System.out.println(sMsg);
			}
		}

		// Read delta units until dataStart is passed, caching their positions
		cacheEntry = null;
		int i = 1; // block counter for progress logging
		// Stops at the first unit whose data end passes dataStart, which is the covering unit; a
		// unit ending exactly at dataStart is passed over.
		while (dataPos <= dataStart)
		{
			if(DEBUG && (i & 0x3) == 0)
				System.out.println(LogUtil.getPrefix() + logPrefix + ".getDeltaUnit] Reading block" + i + "." +
						" lDataCurPos:" + dataPos + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataPos) + ")" +
						" lDataStart:" + dataStart + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataStart) + ")");

			// APPEND data is loaded only for a unit ending past dataStart; earlier ones are
			// skipped in the file.
			currentUnit = DeltaUnit.readUnit(input, dataPos, dataStart);
			if (currentUnit.getType() == DeltaUnit.USE || currentUnit.getType() == DeltaUnit.APPEND)
			{
				dataPos += currentUnit.getLength();
				cacheEntry = new DeltaUnitEntry(input.getPosition(), dataPos, currentUnit);

				checkpoint = (int) (dataPos >> 23);
				// Only the first unit ending in each bucket is kept; ends at 2^40 or beyond get no
				// checkpoint.
				if (checkpoint < checkpoints.length && checkpoints[checkpoint] == null)
				{
					if(DEBUG)
					{
						String sMsg = LogUtil.getPrefix() + logPrefix + ".getDeltaUnit] Caching checkpoint" + checkpoint +
								" lDataCurPos=" + dataPos + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataPos) + ")";
						System.out.println(sMsg);
					}
					checkpoints[checkpoint] = cacheEntry;
				}
				if (inOrder) inOrderCache[this.cacheIndex++ & 7] = cacheEntry;
			}
			else if (currentUnit instanceof DeltaHeaderUnit)
			{
				// nothing to do for the header unit.
			}
			else if (currentUnit instanceof DeltaCloseUnit)
			{
				// Reaching CLOSE means dataStart lies past all of this delta's data.
				String sMsg = LogUtil.getPrefix() + logPrefix + ".getDeltaUnit] Unknown delta unit type. " + currentUnit.toString();
				throw new DeltaException(sMsg);
			}
			i++;
		}

		// Happens when the loop read no USE or APPEND unit, for instance a request behind dataPos
		// with no usable cache entry.
		if (cacheEntry == null) throw new DeltaException(LogUtil.getPrefix() + logPrefix + ".getDeltaUnit] Offset should never be null");
		if (!inOrder)
		{
			// For backward requests only the covering unit's entry is kept.
			outOrderCache.add(cacheEntry);
			if(DEBUG)
			{
				String sMsg = LogUtil.getPrefix() + logPrefix + ".getDeltaUnit] Add to OutOrderCache" + checkpoint +
						" lDataCurPos=" + dataPos + "(" + com.ixdaria.afc.util.SizeFormatter.format(dataPos) + ")";
				System.out.println(sMsg);
			}
		}

		return currentUnit;
	}
}
