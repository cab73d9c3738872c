package com.ixdaria.obc;

import java.io.File;
import java.util.Comparator;

class DatFileComparator implements Comparator
{
	/**
	 * Non-File arguments and nulls return 0, and files sort after directories. Names are ordered
	 * by the number before ".dat", so "9.dat" comes before "12.dat". A name without ".dat" sorts
	 * first, and a non-numeric prefix throws NumberFormatException.
	 */
	public final int compare(Object o1, Object o2)
	{
		if ((o1 == null) || (o2 == null))
		{
			return 0;
		}

		int result = 0;

		if (o1 instanceof File)
		{

			File f1 = (File) o1;
			File f2 = (File) o2;

			if (f1.isFile() && f2.isDirectory())
			{
				return 1;
			}

			if (f2.isFile() && f1.isDirectory())
			{
				return -1;
			}

			String fn1 = f1.getName();
			String fn2 = f2.getName();

			if (fn1 == null)
			{
				result = -1;
			}
			else
			{
				int p1 = fn1.indexOf(".dat");
				if (p1 == -1)
					return (fn2 != null && fn2.indexOf(".dat") == -1) ? 0 : -1;
				int p2 = Integer.parseInt(fn1.substring(0, p1));

				if (fn2 == null)
				{
					result = 1;
				}
				else
				{
					int p3 = fn2.indexOf(".dat");
					if (p3 == -1)
						return 1;
					int p4 = Integer.parseInt(fn2.substring(0, p3));

					if (p2 > p4)
					{
						result = 1;
					}
					else if (p2 == p4)
					{
						result = 0;
					}
					else
					{
						result = -1;
					}
				}
			}
		}

		return result;
	}

}
