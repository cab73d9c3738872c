/*
 * Holds the file set of one virtual machine, identified by its .vmx config path. A subclass's
 * loadFilePaths fills a sorted set of data files, a second sorted set of related config files
 * starts with the .vmx path, and loadInfo fills the identity fields. Identity getters call
 * loadInfo lazily while their field is null. File access goes through the VmFileAccessor, except
 * for readConfigFile, which reads a local file.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.TimeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import lombok.SneakyThrows;

public abstract class VmFileList implements GuestVmFileSet
{
    protected String configPath;

    protected VmFileAccessor fileAccessor;

    protected String directory;

    /**
     * Raw sorted sets of path strings: a path added twice is held once, and iteration follows
     * string order.
     */
    protected SortedSet files = new TreeSet(); // of String(filePaths)

    protected SortedSet relatedFiles = new TreeSet(); // of String(filePaths)

    protected String uuid = null;

    protected String displayName = null;

    protected String vmId = null;

    public abstract void loadFilePaths();

    public abstract void loadInfo();

    protected VmFileList(String vmxPath, VmFileAccessor fileAccessor) 
    {
        this.configPath = vmxPath;
        this.directory = PathUtil.getParentPath(vmxPath);
        this.fileAccessor = fileAccessor;
        relatedFiles.add(vmxPath);
    }

    /**
     * Each getter below calls loadInfo only while its own field is null, and both subclasses set
     * all three fields in one call.
     */
    public String getUuid2() 
    {
        if (uuid == null)
            loadInfo();
        return uuid;
    }

    public String getDisplayName() 
    {
        if (displayName == null)
            loadInfo();
        return displayName;
    }

    public String getVmId() 
    {
        if (vmId == null)
            loadInfo();
        return vmId;
    }

    public String getConfigPath() 
    {
        return configPath;
    }

    public SortedSet getRelatedFiles() 
    {
        return relatedFiles;
    }

    public SortedSet getFiles() 
    {
        return files;
    }

    /**
     * Unlike getUuid2, these two return uuid without calling loadInfo, so they give null before a
     * load.
     */
    public String getUuidIfLoaded() 
    {
        return uuid;
    }

    public String getUuidOrNull() 
    {
        return uuid;
    }

    /**
     * True only when another entry of files, with a different full path, has the same getFileName
     * result. An exact match of filePath is skipped, and a null name gives false.
     */
    public boolean containsFile(String filePath) 
    {
        String canonical = PathUtil.getFileName(filePath);
        if (canonical == null)
            return false;
            
        for(Iterator iter = files.iterator(); iter.hasNext();) 
        {
          String f = (String) iter.next();
          if (f.equals(filePath)) // the same path itself is skipped
            continue;
          else if (canonical.equals(PathUtil.getFileName(f)))
            // same file name under another path
            return true;
        }
        return false;
    }

    /**
     * Sums the accessor's sizes over files, so the total is zero until loadFilePaths has run.
     */
    public long getTotalSize() 
    {
        long total = 0;
        for(Iterator iter = files.iterator(); iter.hasNext();) 
        {
          String path = (String) iter.next();
          total += fileAccessor.getSize(path);
        }
        return total;
    }

    /*----------------------------------------------------------------------------------------*/

    @SneakyThrows
    public void saveFile(String sSrcFilePath, File file) 
    {
        try 
        {
            fileAccessor.copyToLocal(sSrcFilePath, file.getAbsolutePath());
        } catch (IOException e) 
        {
            GuestVmException e2 = new GuestVmException((new StringBuilder()).append(
                    "[GuestVM.saveVmConfigFile] Failed to save ").append(sSrcFilePath).append(
                    " to ").append(file.getAbsolutePath()).toString());
            e2.initCause(e);
            throw e2;
        }
    }
    
    /**
     * A leading / or a colon as the second character counts as absolute, as in C:\vm\a.vmdk. A
     * string shorter than two characters that does not start with / throws
     * StringIndexOutOfBoundsException.
     */
    public static final boolean isAbsolutePath(String sFilePath) 
    {
        return sFilePath.startsWith("/") || sFilePath.charAt(1) == ':';
    }

    /**
     * Returns an empty list for a missing descriptor. Otherwise it parses the descriptor, closing
     * the stream even when parsing fails, and drops entries equal to the descriptor's own file
     * name. The returned list is the parsed descriptor's extents list itself.
     */
    @SneakyThrows
    protected List readVmdkExtents(String sVmdkFilePath) 
    {
        if (!fileAccessor.exists(sVmdkFilePath))
            return new ArrayList(); // no extent file
        InputStream in = fileAccessor.openInputStream(sVmdkFilePath);
        VmdkDescriptor diskInfo ;
        try
        {
          diskInfo = VmdkDescriptor.parse(in);
        } finally
        {
          in.close();
        }
                  
        // remove file path itself
        String canoSrcPath = PathUtil.getFileName(sVmdkFilePath);
        for(Iterator iterator = diskInfo.extents.iterator(); iterator.hasNext();) 
        {
          String path = (String) iterator.next();
          if (canoSrcPath.equals(path))
              iterator.remove();
      }
        return diskInfo.extents;
    }
    
    /**
     * Reads a local file of key=value lines into a map, splitting each line at the first =, so
     * a=b=c gives key a and value b=c. Keys are trimmed, and values are trimmed and then passed
     * through removePrefix and removeSuffix with a double quote. Lines without = are skipped, and
     * a repeated key keeps its last value.
     */
    @SneakyThrows
    public static Map readConfigFile(String sConfigFilePath) 
    {
      Map map = new HashMap(128);
      BufferedReader reader;
      try
      {
          reader = new BufferedReader(new FileReader(sConfigFilePath));
      }catch (IOException ioe)
      {
        throw ioe;
      }
      try 
      {
        if (DEBUG)
          System.out.println((new StringBuilder()).append(TimeUtil.getTimestamp()).append("[GuestVM.loadVmConfigFile] Start reading config from '").append(sConfigFilePath).append("'").toString());
            String sLine;
            while ( (sLine = reader.readLine() ) != null) {
              if (DEBUG)
                System.out.println(sLine);
              int i = sLine.indexOf("=");
              if (i == -1)
                continue;

              String sKey = sLine.substring(0, i);
              String sValue = sLine.substring(i + 1);
              map.put(sKey.trim(), StringUtil.removeSuffix(StringUtil.removePrefix(sValue.trim(),"\""),"\""));
            }
            if (DEBUG)
              System.out.println((new StringBuilder()).append(TimeUtil.getTimestamp()).append("[GuestVM.loadVmConfigFile] End reading config from '").append(sConfigFilePath).append("'").toString());
        } finally {
          reader.close();
    }
        return map;
    }
}
