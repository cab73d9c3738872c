/*
 * Reads configuration from a .sys file or from a plain tag=value text file into a HashMap, and
 * writes such a map back out either as a .sys file or as a sectioned text report. loadConfig
 * removes double quotes from the path and picks a reader by the file extension. convertConfig
 * chains loadConfig with writeSysFile or writeTxtFile, chosen by the target's extension. An
 * instance loads one file when it is built, and runConfig hands the resulting ConfigMap to an
 * ExportMenuModel. Read and write failures mostly come back as null maps or false results, with
 * messages or stack traces printed to the console.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;

public class ConfigConverter
{
    private static ObcRes resources;
    /**
     * Holds the map loaded by the file-name constructor, or an empty ConfigMap; runConfig passes
     * it to the export menu either way.
     */
    private ConfigMap config;
    /**
     * Stays empty for the no-argument constructor, which runConfig treats as having no source
     * file, so it prints no source messages.
     */
    private String path;
    
    public ConfigConverter()
    {
        path = "";
        config = new ConfigMap();
    }

    /**
     * config is built from the map loadConfig returns, or left empty when it returns null.
     */
    public ConfigConverter(String fileName)
    {
        path = "";
        // Kept with any quotes intact, since only loadConfig strips them, so runConfig prints the
        // path exactly as it was given.
        path = fileName;
        HashMap temp = loadConfig(fileName);
        if(temp != null)
            config = new ConfigMap(temp);
        else
            config = new ConfigMap();
    }

    /**
     * Prints where the configuration came from and whether ConfigMap found any entries in it, then
     * runs the export menu on config even when config is empty.
     */
    public final void runConfig()
    {
        if(!path.equals(""))
        {
            System.out.println((new StringBuffer()).append("Read in Configuration from: ").append(path).toString());
            if(config.hasNoEntries())
                System.out.println((new StringBuffer()).append("No OBM related Configuration can be extracted from: ").append(path).toString());
            else
                System.out.println((new StringBuffer()).append("Configuration extracted from: ").append(path).toString());
        }
        ExportMenuModel menu = new ExportMenuModel(config);
        menu.run();
    }

    /**
     * Returns true only when the source exists, loads to a non-null map, the target ends in .sys
     * or .txt in any letter case, and the write succeeds. For example, source a.txt and target
     * b.SYS reads a.txt as text and writes b.SYS through writeSysFile.
     */
    public static final boolean convertConfig(String src, String target)
    {
        String path1 = src;
        String path2 = target;
        // strip surrounding quotes
        for(int index = 1; (index = path1.indexOf("\"")) != -1;)
            if(index != path1.length() - 1)
                path1 = path1.substring(index + 1, path1.length());
            else
                path1 = path1.substring(0, path1.length() - 1);

        // The existence check uses the unquoted source path, so a missing source returns false
        // before the target name is even processed.
        File temp = new File(path1);
        if(!temp.exists())
            return false;
        for(int index = 1; (index = path2.indexOf("\"")) != -1;)
            if(index != path2.length() - 1)
                path2 = path2.substring(index + 1, path2.length());
            else
                path2 = path2.substring(0, path2.length() - 1);

        boolean srcSysFile = false;
        boolean tarSysFile = false;
        boolean srcTxtFile = false;
        boolean tarTxtFile = false;
        boolean validInput = true;
        // The extension is taken from the last dot and lowercased, so a.b.SYS counts as .sys.
        int fileTypeIndex = path1.lastIndexOf(".");
        if(fileTypeIndex != -1)
        {
            String fileType = path1.substring(fileTypeIndex).toLowerCase();
            if(fileType.equals(".sys"))
                srcSysFile = true;
            else
            if(fileType.equals(".txt"))
                srcTxtFile = true;
        }
        fileTypeIndex = path2.lastIndexOf(".");
        if(fileTypeIndex != -1)
        {
            String fileType = path2.substring(fileTypeIndex).toLowerCase();
            if(fileType.equals(".sys"))
                tarSysFile = true;
            else
            if(fileType.equals(".txt"))
                tarTxtFile = true;
        }
        // loadConfig reads the source according to the source's own extension; a null map means it
        // could not be opened or read.
        HashMap config = loadConfig(path1);
        if(tarSysFile)
        {
            if(config != null)
                return writeSysFile(config, path2);
        } else
        if(tarTxtFile)
            if(config != null)
                return writeTxtFile(config, path2);
        // Reached when the target extension is neither .sys nor .txt, or when the source loaded as
        // null.
        return false;
    }

    /**
     * Copies every entry of the ConfigurationFile into a new map, casting keys and values to
     * String. Any exception, including a failed load or a non-String entry, discards the partial
     * map and returns null.
     */
    private static final HashMap readSysFile(ConfigurationFile sysFile)
    {
        HashMap result = new HashMap(30);
        String tag = "";
        String temp1 = "";
        try
        {
            sysFile.load();
            for(Iterator i = sysFile.getEntries().iterator(); i.hasNext();)
            {
                java.util.Map.Entry entry = (java.util.Map.Entry)i.next();
                result.put((String)entry.getKey(), (String)entry.getValue());
            }

        }
        catch(Exception e)
        {
            result = null;
        }
        return result;
    }

    /**
     * Returns null for a null name, a missing path or a directory, otherwise a ConfigurationFile
     * on which load has been called. If load throws, the stack trace is printed and the same
     * object is still returned; readSysFile then loads it again and turns a second failure into
     * null.
     */
    private static final ConfigurationFile openSysFile(String tempFile)
    {
        ConfigurationFile sysFile = null;
        try
        {
            if(tempFile != null)
            {
                sysFile = new ConfigurationFile(new File(tempFile));
                if(sysFile.getFile().exists())
                {
                    if(sysFile.getFile().isDirectory())
                        return null;
                } else
                {
                    return null;
                }
                sysFile.load();
            } else
            {
                return null;
            }
        }
        catch(NullPointerException npe)
        {
            System.out.println((new StringBuffer()).append(tempFile).append(" not exist!").toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return sysFile;
    }

    /**
     * Returns the File only when the name is non-null and names an existing file that is not a
     * directory; a missing path or a directory gives null.
     */
    private static final File openFile(String tempFile)
    {
        File configFile = null;
        try
        {
            if(tempFile != null)
            {
                configFile = new File(tempFile);
                if(!configFile.exists())
                {
                    return null;
                } else
                {
                    if(configFile.isDirectory())
                        return null;
                    return configFile;
                }
            }
        }
        catch(NullPointerException npe)
        {
            System.out.println((new StringBuffer()).append(tempFile).append(" not exist!").toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return configFile;
    }

    // returns the part before or after the first '=' of a "tag=value" line
    private static final String parseLine(String identifier, String line)
    {
        String value = "";
        String tag = "";
        // Only the first '=' splits the line, so PATH=a=b gives tag PATH and value a=b. A line
        // with no '=' yields null, and so does any identifier other than the two constants.
        int index = line.indexOf("=");
        if(index == -1)
            return null;
        tag = line.substring(0, index);
        value = line.substring(index + 1);
        if(identifier.equals("PARSE_TAG"))
            return tag;
        if(identifier.equals("PARSE_VALUE"))
            return value;
        else
            return null;
    }

    /**
     * Keeps each tag=value line and skips lines without '='; a repeated tag keeps its last value.
     * The raw map then goes through ConfigMap and back with toHashMap, so the caller gets what
     * toHashMap builds, not the raw lines. A read error prints a stack trace but still returns
     * what was collected before it.
     */
    private static final HashMap readConfigFile(File file)
    {
        if(!file.exists())
            return null;
        HashMap result = new HashMap(30);
        String tag = "";
        String temp1 = "";
        BufferedReader reader = null;
        try
        {
            File srcFile = file;
            FileReader in = new FileReader(srcFile);
            reader = new BufferedReader(in);
            String line = "";
            for(line = ""; (line = reader.readLine()) != null;)
                if((tag = parseLine("PARSE_TAG", line)) != null)
                    result.put(tag, parseLine("PARSE_VALUE", line));

            reader.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes the reader on every path, including when readLine throws; closing a
            // BufferedReader a second time has no effect.
            if(reader != null)
                try { reader.close(); } catch(Exception ex) { }
        }
        ConfigMap tempConfig = new ConfigMap(result);
        return tempConfig.toHashMap();
    }

    /**
     * A lowercased .sys extension goes through openSysFile and readSysFile, while .txt or a name
     * with no dot at all goes through openFile and readConfigFile. Any other extension, such as
     * .cfg, returns null without opening the file, as does a path that is missing or is a
     * directory.
     */
    public static final HashMap loadConfig(String path)
    {
        ConfigurationFile sysFile = null;
        File txtFile = null;
        String fileName = path;
        // Each pass of the loop below removes one double quote: a quote at the end is dropped, and
        // any other quote cuts off everything up to and including it. So "C:\a b.txt" with its
        // quotes becomes C:\a b.txt after two passes, and a"b becomes b.
        int index = 1;
        // strip surrounding quotes
        while((index = fileName.indexOf("\"")) != -1) 
            if(index != fileName.length() - 1)
                fileName = fileName.substring(index + 1, fileName.length());
            else
                fileName = fileName.substring(0, fileName.length() - 1);
        HashMap config = null;
        String fileNameStr = fileName;
        if((index = fileNameStr.lastIndexOf(".")) != -1)
        {
            String typeStr = fileNameStr.substring(index).toLowerCase();
            if(typeStr.equals(".sys"))
            {
                if((sysFile = openSysFile(fileName)) != null)
                    config = readSysFile(sysFile);
            } else
            if(typeStr.equals(".txt"))
            {
                if((txtFile = openFile(fileName)) != null)
                    config = readConfigFile(txtFile);
            }
        } else
        if((txtFile = openFile(fileName)) != null)
            config = readConfigFile(txtFile);
        return config;
    }

    /**
     * Writes a header, then a section for each group that is not empty. User and server entries
     * are written as key=value. Each backup set gets a BSET- line followed by a RUN-SCHEDULE-
     * line. If opening or writing fails, the stack trace is printed and false is returned.
     */
    private static final boolean writeReport(ConfigMap config, File txtFile)
    {
        ConfigMap temp = config;
        HashMap usrMap = temp.getUserConfig();
        HashMap srvMap = temp.getServerConfig();
        HashMap setMap = temp.getBackupSetConfig();
        HashMap schMap = temp.getScheduleConfig();
        BufferedWriter write = null;
        try
        {
            // FileWriter replaces any existing content of the target file.
            FileWriter out = new FileWriter(txtFile);
            write = new BufferedWriter(out);
            String line = "";
            String name = "";
            String value = "";
            write.write(" Configuration File Report\n");
            write.write("(This report is generated by ConfigurationFileUtil.jar)\n");
            write.write("------------------------------------------------------------\n");
            write.write("\n");
            if(!usrMap.isEmpty())
            {
                write.write("User Configuration\n");
                write.write("------------------\n");
                value = "";
                // Entries come out in HashMap iteration order, not sorted.
                for(Iterator key1 = usrMap.keySet().iterator(); key1.hasNext();)
                {
                    String tempKey = (String)key1.next();
                    value = (String)usrMap.get(tempKey);
                    write.write((new StringBuffer()).append(tempKey).append("=").append(value).append("\n").toString());
                }

                write.write("\n");
            }
            if(!srvMap.isEmpty())
            {
                write.write("Server Configuration\n");
                write.write("--------------------\n");
                value = "";
                for(Iterator key1 = srvMap.keySet().iterator(); key1.hasNext();)
                {
                    String tempKey = (String)key1.next();
                    value = (String)srvMap.get(tempKey);
                    write.write((new StringBuffer()).append(tempKey).append("=").append(value).append("\n").toString());
                }

                write.write("\n");
            }
            if(!setMap.isEmpty())
            {
                write.write("Backup Set Configuration\n");
                write.write("------------------------\n");
                value = "";
                for(Iterator key1 = setMap.keySet().iterator(); key1.hasNext();)
                {
                    String tempKey = (String)key1.next();
                    // Backup set values are cast to CryptoSettings, unlike the String values of
                    // the other groups; any other value type throws ClassCastException, and the
                    // method then returns false.
                    CryptoSettings tempSetting = (CryptoSettings)setMap.get(tempKey);
                    name = (new StringBuffer()).append("BSET-").append(tempKey).toString();
                    value = (new StringBuffer()).append(tempSetting.getPadding()).append(",").append(tempSetting.getAlgorithm()).append(",").append(tempSetting.getMode()).append(",").append(tempSetting.getPassword()).toString();
                    write.write((new StringBuffer()).append(name).append("=").append(value).append("\n").toString());
                    name = (new StringBuffer()).append("RUN-SCHEDULE-").append(tempKey).toString();
                    // A backup set with no schedule entry is reported as N. For set X with no
                    // entry, the lines are BSET-X=padding,algorithm,mode,password and
                    // RUN-SCHEDULE-X=N.
                    value = (String)schMap.get(tempKey);
                    if(value == null)
                        value = "N";
                    write.write((new StringBuffer()).append(name).append("=").append(value).append("\n").toString());
                }

                write.write("\n");
            }
            write.write("End of Report\n");
            write.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            if(write != null)
                try { write.close(); } catch(Exception ex) { }
        }
        return true;
    }

    /**
     * Wraps the raw map in a ConfigMap so that writeReport can take the user, server, backup set
     * and schedule groups from it.
     */
    private static final boolean writeReportFor(HashMap config, File txtFile)
    {
        ConfigMap map = new ConfigMap(config);
        return writeReport(map, txtFile);
    }

    /**
     * Puts every key of the map into the ConfigurationFile as a String value, then saves; an empty
     * map still leads to a save. The String cast runs outside the try, so a non-String value
     * throws to the caller before anything is saved.
     */
    private static final boolean writeSysEntries(HashMap config, ConfigurationFile sysFile)
    {
        HashMap map = config;
        String key = "";
        if(!map.isEmpty())
        {
            // The put sits in the loop's update clause, so it runs after the body has read the
            // next key, and each key is stored once.
            for(Iterator tempKey = map.keySet().iterator(); tempKey.hasNext(); sysFile.putValue(key, (String)map.get(key)))
                key = (String)tempKey.next();

        }
        try
        {
            sysFile.save();
        }
        catch(NullPointerException npe)
        {
            System.out.println("WriteConfigSysFile: File NullPointerException Raised");
            return false;
        }
        catch(Exception e)
        {
            System.out.println("WriteConfigSysFile: Exception Raised");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Strips quotes from the name as loadConfig does, then builds a ConfigurationFile on that name
     * without calling load before the entries are put and saved.
     */
    public static final boolean writeSysFile(HashMap map, String sysFileName)
    {
        String fileName = sysFileName;
        for(int index = 1; (index = fileName.indexOf("\"")) != -1;)
            if(index != fileName.length() - 1)
                fileName = fileName.substring(index + 1, fileName.length());
            else
                fileName = fileName.substring(0, fileName.length() - 1);

        ConfigurationFile sysFile = new ConfigurationFile(new File(fileName));
        return writeSysEntries(map, sysFile);
    }

    /**
     * Strips quotes from the name and writes the map as a text report; false means the file could
     * not be opened or written.
     */
    public static final boolean writeTxtFile(HashMap config, String txtFileName)
    {
        String fileName = txtFileName;
        for(int index = 1; (index = fileName.indexOf("\"")) != -1;)
            if(index != fileName.length() - 1)
                fileName = fileName.substring(index + 1, fileName.length());
            else
                fileName = fileName.substring(0, fileName.length() - 1);

        File txtFile = new File(fileName);
        return writeReportFor(config, txtFile);
    }

    static 
    {

        // Runs once when the class is initialized, before any of its static methods is called.
        resources = ObcConfig.getRes();
    }
}
