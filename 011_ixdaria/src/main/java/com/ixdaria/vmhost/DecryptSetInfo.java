package com.ixdaria.vmhost;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import com.ixdaria.encryptedio.BackupSet;

/**
 * Reads and writes info.xml, located at <home>/files/<setId>/info.xml.
 */
public class DecryptSetInfo
{
	/**
	 * Platform line separator, so the line endings in written files depend on the OS.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * @param strHomeDir the home directory
	 * @return the "files" directory under the home directory
	 */
	public static File getFilesDir(String strHomeDir)
	{
		return new File(strHomeDir, "files");
	}

	/**
	 * @param strHomeDir the home directory
	 * @param strBackupSetId the backup set id
	 * @return the directory of the backup set
	 */
	public static File getSetDir(String strHomeDir, String strBackupSetId)
	{
		File ldFileDir = getFilesDir(strHomeDir);
		return new File(ldFileDir, strBackupSetId);
	}

	/**
	 * @return the info.xml file of the backup set
	 */
	public static File getInfoFile(String strHomeDir, String strBackupSetId)
	{
		File ldSetDir = getSetDir(strHomeDir, strBackupSetId);
		return new File(ldSetDir, "info.xml");
	}
	
	/**
	 * Create a new info object by reading the info file of the input backup set directory.
	 * @param strHomeDir
	 * @param strBackupSetId
	 * @return
	 * @throws OperationException
	 * @throws InfoException
	 * @throws IOException
	 */
	public static BackupSetInfo readInfo(String strHomeDir, String strBackupSetId) throws OperationException, InfoException, IOException
	{
		File lofXml = getInfoFile(strHomeDir, strBackupSetId);

		if (!lofXml.exists()) 
		{
			// A missing info file yields placeholder info: empty name and version, type "FILE",
			// home at the files directory.
			return new BackupSetInfo("", getFilesDir(strHomeDir).getAbsolutePath(), strBackupSetId, "FILE", "");
		}
		
		InputStream lInfoBis = null;
		try
	    {
			lInfoBis = new BufferedInputStream(new FileInputStream(lofXml));
			
			if (lInfoBis == null)
			{
				return new BackupSetInfo("", getFilesDir(strHomeDir).getAbsolutePath(), strBackupSetId, "FILE", "");
			}
			
			// parseInfo receives the files directory as home, not the set directory.
			return parseInfo(getFilesDir(strHomeDir).getAbsolutePath(), lInfoBis);
	    }
		finally
		{
			// The stream is closed on every path, parse errors included.
			if (lInfoBis != null)
			{
				lInfoBis.close();
			}
		}
	}

	/**
	 * Create a Info object by creating from the input XML (info.xml) stream.
	 * @param strHomeDir
	 * @param pInfoIS
	 * @return
	 * @throws InfoException
	 * @throws OperationException
	 */
	protected static BackupSetInfo parseInfo(String strHomeDir, InputStream pInfoIS) throws OperationException, InfoException
	{
		XmlParser lxmlInfo = new XmlParser();
		Enumeration lenumRoot = lxmlInfo.parse(pInfoIS).getChildren();
		// Only the first root child is read and it must be a DecryptSet tag; an empty document
		// makes nextElement throw NoSuchElementException.
		XmlTag ltagDecryptSet = (XmlTag) lenumRoot.nextElement();

		XmlParser.checkTag(ltagDecryptSet, "DecryptSet");

		Enumeration lenumChildren = ltagDecryptSet.getChildren();
		// Only the first child of DecryptSet is used; with no children null is returned instead of
		// placeholder info.
		if (lenumChildren.hasMoreElements())
		{
			XmlTag ltagBackupSet = (XmlTag) lenumChildren.nextElement();

			return parseBackupSet(strHomeDir, ltagBackupSet);
		}
		
		return null;
	}

	/**
	 * Create a {@link BackupSetInfo} from the Backup Set tag and the backup set home directory.
	 * @param strHomeDir - backup set info path
     * @param pTagBackupSet - backup set tag
	 * @return
	 */
	private static BackupSetInfo parseBackupSet(String strHomeDir, XmlTag pTagBackupSet) throws InfoException
	{
		String lsBackupSet = pTagBackupSet.getValue();
		// The child must be a BackupSet element; anything else raises InfoException.
		if (!"BackupSet".equals(lsBackupSet))
		{
			throw new InfoException("[DecryptSetInfo.add] Tag='" + lsBackupSet + "' encountered.");
		}

		String strBackupSetName = pTagBackupSet.getAttribute("name");
		String strBackupSetId = pTagBackupSet.getAttribute("id");
		String strBackupSetType = pTagBackupSet.getAttribute("type");
		// writeInfoXml writes no version attribute, so for files written here this value is
		// whatever getAttribute returns for a missing attribute.
		String strBackupSetVersion = pTagBackupSet.getAttribute("version");
		
		return new BackupSetInfo(strBackupSetName, strHomeDir, strBackupSetId, strBackupSetType, strBackupSetVersion);
	}
	
	/**
	 * @param pBackupSet
	 * @param strHomeDir
	 */
	public static void writeInfoToFile(BackupSet pBackupSet, String strHomeDir)
	throws IOException
	{
		File lofInfo = getInfoFile(strHomeDir, pBackupSet.getId());
		
		com.ixdaria.obc.core.DebugLog.print("[DecryptSetInfo.write]", lofInfo.getAbsolutePath());
		
		if (!FileOps.exists(lofInfo))
		{
			com.ixdaria.obc.core.DebugLog.print("[DecryptSetInfo.write create new file]", lofInfo.getAbsolutePath());
			
			lofInfo.createNewFile();
		}
		
		// FileOutputStream truncates the file, so the info is always rewritten whole.
		OutputStream lInfoBos = new BufferedOutputStream(new FileOutputStream(lofInfo));
		try
		{
			writeInfoToStream(pBackupSet, lInfoBos);
		}
		finally
		{
			lInfoBos.close();
		}
	}
	
	/**
	 * @param backupSet
	 * @param pInfoOS
	 */
	public static void writeInfoToStream(BackupSet backupSet, OutputStream pInfoOS)
	throws IOException
	{
		// "UTF8" is the Java alias for UTF-8.
		Writer lInfoRW = new BufferedWriter(new OutputStreamWriter(pInfoOS, "UTF8"));
		try
		{
			writeInfoXml(backupSet, lInfoRW);
		}
		finally
		{
			lInfoRW.close(); // must close to flush to bos
		}
	}
	
	protected static void writeInfoXml(BackupSet pBackupSet, Writer pWriter)
	throws IOException
	{
		// <DecryptSet>
		// 	<BackupSet name="" id="" type=""/>
		// </DecryptSet>
		
		pWriter.write("<DecryptSet>");
		// Example output, one element per line: <DecryptSet>, <BackupSet name="a" id="1"
		// type="FILE"/>, </DecryptSet>.
		pWriter.write(LINE_SEPARATOR);
		pWriter.write("<");
		pWriter.write("BackupSet");
		pWriter.write(toXmlAttribute("name", pBackupSet.getName()));
		pWriter.write(toXmlAttribute("id", pBackupSet.getId()));
		pWriter.write(toXmlAttribute("type", pBackupSet.getType()));
		pWriter.write("/>");
		pWriter.write(LINE_SEPARATOR);
		pWriter.write("</DecryptSet>");
		pWriter.write(LINE_SEPARATOR);

	}
	
	private static String toXmlAttribute(Object pName, Object pValue)
	{
		// A null name drops the attribute entirely; a null value still writes it, empty, e.g.
		// name="".
		if (pName == null)
		{
			return "";
		}
		
		StringBuffer lsBuf = new StringBuffer(100);
		lsBuf.append(" ");
		lsBuf.append(pName.toString());
		lsBuf.append("=\"");
		if (pValue != null)
		{
			// Values are XML-escaped so quotes or ampersands in names keep the attribute well
			// formed.
			lsBuf.append(StringUtil.escapeXml(pValue.toString()));
		}
		lsBuf.append("\"");
		
		return lsBuf.toString(); 
	}
}
