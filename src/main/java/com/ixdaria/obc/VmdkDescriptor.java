package com.ixdaria.obc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The extent files a VMDK descriptor names, e.g. RW 4192256 SPARSE "vm-s001.vmdk". A descriptor
 * file is text; a sparse disk file keeps its descriptor near its start, so only the first MB is read.
 */
public class VmdkDescriptor
{
	private static final Pattern extentPattern = Pattern.compile("^\\s*(RW|RDONLY|NOACCESS)\\s+\\d+\\s+\\S+\\s+\"([^\"]+)\"");

	private static final int maxDescriptorSize = 1024 * 1024;

	/** The extent file names, as written in the descriptor. */
	public List extents = new ArrayList();

	public static VmdkDescriptor parse(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while (bytes.size() < maxDescriptorSize && (n = in.read(buf, 0, Math.min(buf.length, maxDescriptorSize - bytes.size()))) > 0)
			bytes.write(buf, 0, n);

		VmdkDescriptor descriptor = new VmdkDescriptor();
		String[] lines = bytes.toString("ISO-8859-1").split("[\r\n\0]+");
		for (int i = 0; i < lines.length; i++)
		{
			Matcher m = extentPattern.matcher(lines[i]);
			if (m.find())
				descriptor.extents.add(m.group(2));
		}
		return descriptor;
	}
}
