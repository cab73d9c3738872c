/*
 * Builds backup-file keys of the form set+depth+dirflag+path+job+type and parses them back into
 * fields. Parsing finds the first three separators from the left and the last two from the right,
 * so the path may itself contain "+". After parsing, fullPath holds the three-digit depth,
 * checksum the path, sequence the job number, and type the name BackupFile.getType gives the type
 * code. compareKeys puts "T" keys first, then orders by path text.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.afc.util.FileOps;

public class BackupFileKey extends KeyBase
{
	private String type = "";

	private long sequence;

	private String checksum = "";

    private String backupSet;
    
    private String fullPath = "";

	/**
     * Default constructor.
     */
    public BackupFileKey()
    {
		super();
    }

	public BackupFileKey(BackupFileKey keyBase)
	{
		super(keyBase);

		type = keyBase.type;
		sequence = keyBase.sequence;
		checksum = keyBase.checksum;
        backupSet = keyBase.backupSet;
        fullPath = keyBase.fullPath;
	}

	public BackupFileKey(String bfs, BackupFile bf)
	{
		// Parsing the built key fills every field; the two lines after it set fullPath and
		// backupSet to the values parsing already gives, unless the set name contains "+".
		this(buildKey(bfs, bf));
        fullPath = encodePathDepth(bf.getFullPath());
        backupSet = bfs;
	}

	public BackupFileKey(String key)
	{
		super(key);
		parseKey(key);
	}
	
	@Override
	public int read(byte[] okToUseKey, int keyOffset, int keySize)
	{
		int returnLength = super.read(okToUseKey, keyOffset, keySize);
		
		// The fields are reparsed from the key string the base class now holds, so they stay in
		// step with it.
		parseKey(super.getKey());
		
		return returnLength;
	}

	/**
	 * @param sData
	 *            the key string, fields separated by "+"
	 */
	protected void parseKey(String sData)
	{
		try
		{
		    int iSlash1 = sData.indexOf("+");
		    int iSlash2 = sData.indexOf("+", iSlash1 + 1);
		    int iSlash3 = sData.indexOf("+", iSlash2 + 1);
		    // Working from the right lets the path contain "+": for "S+002+1+/a+b/c+42+5",
		    // checksum becomes "/a+b/c", sequence 42 and the type comes from 5.
		    int iSlash4 = sData.lastIndexOf("+");
		    int iSlash5 = sData.lastIndexOf("+", iSlash4 - 1);
    
        	backupSet = sData.substring(0, iSlash1);
        	type = BackupFile.getType(Byte.parseByte(sData.substring(iSlash4 + 1)));
        	fullPath = sData.substring(iSlash1 + 1, iSlash2);
        	checksum = sData.substring(iSlash3 + 1, iSlash5);
        	sequence = Long.parseLong(sData.substring(iSlash5 + 1, iSlash4));
		}
		catch(RuntimeException re)
		{
			// Missing separators or a non-numeric job or type cause an index or number-format
			// exception, which is rethrown with the whole key.
			throw new RuntimeException("[BackupFileKey.parseKey] sData=" + sData, re);
		}
	}

    @Override
    public Object clone()
    {
        return new BackupFileKey(this);
    }
    
    /**
     * Compare based on key.
     */
	public int compareKeys(BackupFileKey bfk)
	{
		// Two "T" keys, like two non-"T" keys, fall through to the path comparison.
		if ("T".equals(this.type) && !"T".equals(bfk.type))
			return -1;
		else if ("T".equals(bfk.type) && !"T".equals(this.type))
			return 1;

		// The appended "+" makes a path that is a prefix of another compare as if followed by "+":
		// "/a" sorts after "/a!" but before "/a/b".
		return (this.checksum + "+").compareTo(bfk.checksum + "+");
	}
    
    /**
     * Whether the type code is one of 3 to 7, for which the backup job is part of the key.
     */
	private static boolean isBackupType(byte tType)
	{
		return tType == 3 || 
			tType == 4 || 
			tType == 5 || 
			tType == 6 || 
			tType == 7;
	}
	
	/**
	 * Returns the number of separators in the path as a 3-digit string.
	 */
	private static String encodePathDepth(String s)
	{
		int i = 0;
		String sPathDepth = "";
		if (s != null) 
		{
            // The separator is chosen per path by FileOps.getSeparator.
            char cSep = FileOps.getSeparator(s);
                            
            for (int idx = s.indexOf(cSep); idx >= 0; idx = s.indexOf(cSep, idx + 1))
			{
				i++;
			}

			// A single trailing separator counts as depth 0
			if (i == 1 && s.length() > 0 && s.charAt(s.length()-1) == cSep)
			{
				i = 0;
			}
		}
		// UNC paths start with two separators
		if(s != null && s.startsWith("\\\\"))
		{
			if(s.equals("\\\\"))
			{
				i = 0;
			}
			else
			{
				i -= 1;
			}
		}

		// Zero-padding keeps string order equal to numeric order up to 999: 7 gives "007", 42
		// gives "042".
		if (i >= 100)
		{
			sPathDepth = "" + i;
		}
		else if (i >= 10)
		{
			sPathDepth = "0" + i;
		}
		else
		{
			sPathDepth = "00" + i;
		}
		
		return sPathDepth;
	}

	private static String buildKey(String set, BackupFile bf)
	{
		StringBuffer key = new StringBuffer(300);
		key.append(set);
		key.append("+");
		
		key.append(encodePathDepth(bf.getFullPath()));
		
		key.append("+");
		// Directories get "0" and files "1", so at the same depth directories come first in string
		// order.
		key.append(bf.isDir()?"0":"1");
		key.append("+");
		key.append(bf.getFullPath());
		key.append("+");
		key.append(isBackupType(bf.getTypeCode()) ? "" + bf.getLongBackupJob() : "-1");
		key.append("+");
		key.append(bf.getTypeCode());

		return key.toString();
	}
}
