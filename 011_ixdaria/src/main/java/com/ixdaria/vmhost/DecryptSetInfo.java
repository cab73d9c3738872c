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
	 * @param strParam the home directory
	 * @return the "files" directory under the home directory
	 */
	public static File getFilesDir(String strParam)
	{
		File ldBkpSet = new File(strParam, "files");
		return ldBkpSet;
	}

	/**
	 * @param strParam the home directory
	 * @param strBackupSetId the backup set id
	 * @return the directory of the backup set
	 */
	public static File getSetDir(String strParam, String strBackupSetId)
	{
		File ldFileDir = getFilesDir(strParam);
		return new File(ldFileDir, strBackupSetId);
	}

	/**
	 * @return the info.xml file of the backup set
	 */
	public static File getInfoFile(String strParam, String strBackupSetId)
	{
		File ldSetDir = getSetDir(strParam, strBackupSetId);
		File lofInfo = new File(ldSetDir, "info.xml");
		return lofInfo;
	}
	
	/**
	 * Create a new info object by reading the info file of the input backup set directory.
	 * @param strParam
	 * @param strBackupSetId
	 * @return
	 * @throws OperationException
	 * @throws InfoException
	 * @throws IOException
	 */
	public static BackupSetInfo readInfo(String strParam, String strBackupSetId) throws OperationException, InfoException, IOException
	{
		File lofXml = getInfoFile(strParam, strBackupSetId);

		if (!lofXml.exists()) 
		{
			// A missing info file yields placeholder info: empty name and version, type "FILE",
			// home at the files directory.
			return new BackupSetInfo("", getFilesDir(strParam).getAbsolutePath(), strBackupSetId, "FILE", "");
		}
		
		InputStream lInfoBis = null;
		try
	    {
			lInfoBis = new BufferedInputStream(new FileInputStream(lofXml));
			
			if (lInfoBis == null)
			{
				return new BackupSetInfo("", getFilesDir(strParam).getAbsolutePath(), strBackupSetId, "FILE", "");
			}
			
			// parseInfo receives the files directory as home, not the set directory.
			return parseInfo(getFilesDir(strParam).getAbsolutePath(), lInfoBis);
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
	 * @param paramInfoIS
	 * @return
	 * @throws InfoException
	 * @throws OperationException
	 */
	protected static BackupSetInfo parseInfo(String strHomeDir, InputStream paramInfoIS) throws OperationException, InfoException
	{
		XmlParser lxmlInfo = new XmlParser();
		Enumeration lenumRoot = lxmlInfo.parse(paramInfoIS).getChildren();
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
     * @param paramTagBackupSet - backup set tag
	 * @return
	 */
	private static BackupSetInfo parseBackupSet(String strHomeDir, XmlTag paramTagBackupSet) throws InfoException
	{
		String lsBackupSet = paramTagBackupSet.getValue();
		// The child must be a BackupSet element; anything else raises InfoException.
		if (!"BackupSet".equals(lsBackupSet))
		{
			throw new InfoException("[DecryptSetInfo.add] Tag='" + lsBackupSet + "' encountered.");
		}

		String strBackupSetName = paramTagBackupSet.getAttribute("name");
		String strBackupSetId = paramTagBackupSet.getAttribute("id");
		String strBackupSetType = paramTagBackupSet.getAttribute("type");
		// writeInfoXml writes no version attribute, so for files written here this value is
		// whatever getAttribute returns for a missing attribute.
		String strBackupSetVersion = paramTagBackupSet.getAttribute("version");
		
		BackupSetInfo lInfo =  new BackupSetInfo(strBackupSetName, strHomeDir, strBackupSetId, strBackupSetType, strBackupSetVersion);
		
		return lInfo;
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
	
	protected static void writeInfoXml(BackupSet paramBackupSet, Writer paramWriter)
	throws IOException
	{
		// <DecryptSet>
		// 	<BackupSet name="" id="" type=""/>
		// </DecryptSet>
		
		paramWriter.write("<DecryptSet>");
		// Example output, one element per line: <DecryptSet>, <BackupSet name="a" id="1"
		// type="FILE"/>, </DecryptSet>.
		paramWriter.write(LINE_SEPARATOR);
		paramWriter.write("<");
		paramWriter.write("BackupSet");
		paramWriter.write(toXmlAttribute("name", paramBackupSet.getName()));
		paramWriter.write(toXmlAttribute("id", paramBackupSet.getId()));
		paramWriter.write(toXmlAttribute("type", paramBackupSet.getType()));
		paramWriter.write("/>");
		paramWriter.write(LINE_SEPARATOR);
		paramWriter.write("</DecryptSet>");
		paramWriter.write(LINE_SEPARATOR);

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
