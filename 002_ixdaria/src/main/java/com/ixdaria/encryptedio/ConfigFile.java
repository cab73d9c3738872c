package com.ixdaria.encryptedio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConfigFile
{
    private java.io.File file;
    protected HashMap attributes = new HashMap(64);

    /**
     * Creates a new instance of ConfigFile.
     */
    public ConfigFile()
    {
    }

    /**
     * Constructor to store the file pointer
     */
    public ConfigFile(File file)
    {
        this.file = file;
    }

    /**
     * Load the configuration file
     */
    public void load() throws ObcException, IOException
    {
        readFile();
    }

    /**
     * Save the data into file
     */
    public void save()
    {
        writeFile();
    }

    /**
     * Sets an attribute
     * @param type attribute type
     * @param value attribute value
     */
    public void setAttribute(String type, String value)
    {
        if (value == null)
        {
            removeAttribute(type);// remove the attribute if the value is null
        }
        else
        {
            attributes.put(type, value);
        }
    }

    /**
     * get a specific attribute
     */
    public String getAttribute(String type)
    {
        return (String) attributes.get(type);
    }

    /**
     * Get attribute key-value pairs
     */
    public Set getAttributeEntries()
    {
        return attributes.entrySet();
    }

    /**
     * Remove a specific attribute
     */
    public Object removeAttribute(String type)
    {
        return (String) attributes.remove(type);
    }

    /**
     * Read each attribute from the config file
     */
    private void readFile() throws ObcException, IOException
    {
        if (!file.exists())
        {
            throw new IOException("File \"" + file.getName() + "\" does not exist.");
        }
        //clear the attribute before read
        attributes.clear();
        FileInputStream istream = new FileInputStream(file);
        try
        {
            int nBytes;//length of the next attribute record
            while ((nBytes = istream.read()) != -1) // read file till end
            {
                if (nBytes == 0) // a record longer than 255 bytes: its length follows in four bytes
                {
                    nBytes = new DataInputStream(istream).readInt();
                }
                readAttribute(nBytes, istream);//read the attribute record
            }
        }
        finally
        {
            istream.close();
        }
    }

    /**
     * Read each attribute from the config file
     */
    private void readAttribute(int nBytes, InputStream istream) throws ObcException, IOException
    {
        byte[] buffer = new byte[nBytes];
        int readByte;
        if ((readByte = istream.read(buffer)) != -1 && readByte == nBytes) // get the attribute
        {
            String attributeString = new String(decodeBytes(buffer), "UTF8");//convert byte to String
            int index = attributeString.indexOf("="); // split key and value record
            if (index == -1)
            {
                throw new ObcException("[ConfigFile.readAttrib] Character '=' not found ");
            }
            else
            {
                String attrib = attributeString.substring(0, index);
                String value = attributeString.substring(index + 1);
                putAttribute(attrib, value);//store the key-value pair
            }
        }
        else
        {
            throw new ObcException("[ConfigFile.readAttrib] Fail to read " + Integer.toString(nBytes) + " bytes from configuration file.");
        }
    }

    /**
     * Put the attribute pair into the HashMap after integrity checking
     */
    protected void putAttribute(String attrib, String value) throws ObcException
    {
        if (attrib == null) // check the integrity of attribute name
        {
            throw new ObcException("[ConfigFile.readAttrib] Attribute is null.");// throw the exception
        }
        else
        {
            attributes.put(attrib, value);
        }
    }

    /**
     * Ensures that the parent directory of this path exists
     */
    private void ensureParentDirectory(File file)
    {
        File base = file.getParentFile();
        if (base != null && !base.exists())
        {
            base.mkdirs();
        }
    }

    /**
     * Write each attribute to the config file
     */
    private void writeFile()
    {
        ensureParentDirectory(file);
        FileOutputStream ostream;
        try
        {
            ostream = new FileOutputStream(file);
            try
            {
                Iterator iter = attributes.entrySet().iterator();
                Map.Entry entry;
                while (iter.hasNext()) // loop until all entries are read
                {
                    entry = (Map.Entry) iter.next();
                    writeAttribute((String) entry.getKey(), (String) entry.getValue(), ostream);// write out each attriute
                }
            }
            finally
            {
                ostream.close();
            }

        }
        catch (Throwable ex)
        {
            // propagate the failure without declaring it
            throw rethrow(ex);
        }
    }

    /**
     * Write the key-value pair
     */
    private void writeAttribute(String attrib, String value, OutputStream ostream) throws IOException
    {
        //append string
        String attribString = attrib + "=" + value;
        byte[] buffer = xorBytes(attribString.getBytes("UTF8"));//convert the String to byte to maintain the same encoding as read
        if (buffer.length > 255) // a zero byte, then the length in four bytes; no record is empty
        {
            ostream.write(0);
            new DataOutputStream(ostream).writeInt(buffer.length);
        }
        else
        {
            ostream.write(buffer.length);
        }
        ostream.write(buffer);
    }

    private byte[] xorBytes(byte[] buffer)
    {
        int in;
        int k = 233;//initial value of k
        for (int i = 0; i < buffer.length; i++)
        {
            in = buffer[i]; //read each byte
            byte out = (byte) (in ^ k);
            buffer[i] = out; //store the encoded byte
            k -= 3;
        }
        return buffer;
    }

    /**
     * Helper method to decode the buffer
     */
    private byte[] decodeBytes(byte[] buffer)
    {
        return xorBytes(buffer);
    }

    /**
     * Get the file instance
     */
    public File getFile()
    {
        return file;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
