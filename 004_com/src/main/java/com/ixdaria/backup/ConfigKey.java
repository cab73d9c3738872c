/*
 * Models a named configuration node that holds child keys, named typed values and observer rules.
 * A key is built from a name, from XML element attributes through loadAttributes, or reflectively
 * from a class name. Values are found by name with a linear scan. The typed setters replace a
 * value of the wrong type with a new holder or update a matching one in place. The typed getters
 * throw ConfigValueException when the named value is absent or of another type.
 */
package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;

public class ConfigKey {
    private String keyName;
    private List subKeys;
    private List values;
    private Collection observers;
    private String content = "";
    private boolean inheritParentAttribute = false;
    private boolean allowMultiple = false;
    private int position = -1;

    /**
     * Does nothing here; subclasses can override it to raise ConfigValueException.
     */
    protected void validate() throws ConfigValueException {
    }

    public ConfigKey(String sName) {
        // Initial list capacities: 4 sub-keys, 16 values and 4 observers.
        this(sName, 4, 16, 4);
    }

    /**
     * A null name throws DefaultMessageException; the three sizes only set initial ArrayList
     * capacities, not limits.
     */
    public ConfigKey(String sName, int iNumOfSubKeys, int iNumOfValues, int iNumOfObservers) {
        if (sName == null) {
            throw new DefaultMessageException("[Key.<init>] sName cannot be null");
        } else {
            this.keyName = sName;
            this.subKeys = new ArrayList(iNumOfSubKeys);
            this.values = new ArrayList(iNumOfValues);
            this.observers = new ArrayList(iNumOfObservers);
        }
    }

    /**
     * Loads the class by name and instantiates it through its public no-argument constructor; an
     * instance that is not a ConfigKey is rejected with ConfigKeyException.
     */
    public static final ConfigKey getInstance(String classname) throws ConfigKeyException, ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        Object instance = Class.forName(classname).newInstance();
        if (instance instanceof ConfigKey) {
            return (ConfigKey) instance;
        } else {
            throw new ConfigKeyException("[Key.getInstance] '" + classname + "' is not of type Key");
        }
    }

    /**
     * Only the attributes argument is read. The two flags are true only for exactly "Y", so an
     * absent or lower-case value gives false; a missing name or content attribute sets that field
     * to null.
     */
    public final void loadAttributes(String uri, String localName, String qName, Attributes attributes) {
        this.setName(attributes.getValue("name"));
        this.setInheritParentAttribute("Y".equals(attributes.getValue("inheritParentAttribute")));
        this.setContent(attributes.getValue("content"));
        this.setAllowMultiple("Y".equals(attributes.getValue("allowMultiple")));
    }

    /**
     * Orders keys by name; an object that is not a ConfigKey compares as -1 instead of raising
     * ClassCastException.
     */
    public int compareTo(Object obj) {
        try {
            ConfigKey otherobj = (ConfigKey) obj;
            return keyName.compareTo(otherobj.keyName);
        } catch (ClassCastException e) {
            return -1;
        }
    }

    public final String getName() {
        return this.keyName;
    }

    public final void setName(String sName) {
        this.keyName = sName;
    }

    public final void setInheritParentAttribute(boolean b) {
        this.inheritParentAttribute = b;
    }

    public final void setContent(String sContent) {
        this.content = sContent;
    }

    public final void setAllowMultiple(boolean b) {
        this.allowMultiple = b;
    }

    public final void addSubKey(ConfigKey key) {
        this.subKeys.add(key);
    }

    public final Collection getSubKeys() {
        return this.subKeys;
    }

    public final void addValue(ConfigValue value) {
        this.values.add(value);
    }

    public final void clearValues() {
        this.values.clear();
    }

    public final void removeValue(ConfigValue value) {
        this.values.remove(value);
    }

    /**
     * Returns the first value, in insertion order, whose name equals sName, or null when none
     * matches; sName must not be null because equals is called on it.
     */
    public final ConfigValue findValue(String sName) {
        Iterator it = this.values.iterator();

        ConfigValue value;
        do {
            if (!it.hasNext()) {
                return null;
            }

            value = (ConfigValue) it.next();
        } while (!sName.equals(value.getName()));

        return value;
    }

    public final void addObserver(InheritableRule rule) {
        this.observers.add(rule);
    }

    /**
     * Three cases: add a new StringConfigValue, replace a value of another type under the same
     * name (removing it first so the name is not listed twice), or update the existing
     * StringConfigValue in place.
     */
    public final void setStringValue(String sName, String sValue) {
        ConfigValue existingValue = this.findValue(sName);
        if (existingValue == null) {
            this.addValue(new StringConfigValue(this, sName, sValue));
        } else if (!(existingValue instanceof StringConfigValue)) {
            this.removeValue(existingValue);
            this.addValue(new StringConfigValue(this, sName, sValue));
        } else {
            ((StringConfigValue) existingValue).setValue(sValue);
        }

    }

    /**
     * Same replace-or-update logic as setStringValue, with XmlDataHandler holding the long value.
     */
    public final void setLongValue(String sName, long iValue) {
        ConfigValue existingValue = this.findValue(sName);
        if (existingValue == null) {
            this.addValue(new XmlDataHandler(this, sName, iValue));
        } else if (!(existingValue instanceof XmlDataHandler)) {
            this.removeValue(existingValue);
            this.addValue(new XmlDataHandler(this, sName, iValue));
        } else {
            ((XmlDataHandler) existingValue).setData(iValue);
        }

    }

    public final String getStringValue(String sName) throws ConfigValueException {
        ConfigValue value = this.findValue(sName);
        if (!(value instanceof StringConfigValue)) {
            throw new ConfigValueException("[Key.getStringValue] Value '" + sName + "' is not of type StringValue");
        } else {
            StringConfigValue stringValue = (StringConfigValue) value;
            return stringValue == null ? null : stringValue.getValue();
        }
    }

    /**
     * Delegates with a default of 0.
     */
    public final long getLongValue(String sName) throws ConfigValueException {
        return this.getLongValueOrDefault(sName, 0L);
    }

    public final long getLongValueOrDefault(String sName, long defaultLong) throws ConfigValueException {
        ConfigValue value = this.findValue(sName);
        if (!(value instanceof XmlDataHandler)) {
            throw new ConfigValueException("[Key.getLongValue] Value '" + sName + "' is not of type LongValue");
        } else {
            XmlDataHandler intValue = (XmlDataHandler) value;
            return intValue == null ? defaultLong : intValue.getData();
        }
    }
}
