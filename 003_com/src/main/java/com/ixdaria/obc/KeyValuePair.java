package com.ixdaria.obc;

/**
 * An <code>KeyValuePair</code> object represents a key and its value.
 */
public class KeyValuePair {
   private String key;
   private String value;
   
   /**
    * Constructor to initialize an instance of <code>KeyValuePair</code>.
    * 
    * @param key The key of the mapping.
    * @param value The value of the mapping.
    */
   public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
   }
   
   /**
    * Returns the key of the mapping.
    * 
    * @return  The key of the mapping.
    */
   public final String getKey() {
      return this.key;
   }
   
   /**
    * Returns the value of the mapping.
    * 
    * @return The value of the mapping.
    */
   public final String getValue() {
      return this.value;
   }
   
   /**
    * Returns whether this <code>KeyValuePair</code> has the same key and value as <code>aObj</code>.
    * 
    * @param aObj The object which is being compared to the current object.
    */
   public final boolean equals(Object aObj) {
      if (aObj == null) return false;
      if (!(aObj instanceof KeyValuePair)) return false;
      KeyValuePair anotherKVPair = (KeyValuePair) aObj;
      // Throws NullPointerException if this pair's key or value is null; a null in the other pair
      // only compares unequal.
      return this.getKey().equals(anotherKVPair.getKey()) && this.getValue().equals(anotherKVPair.getValue());
   }
   
   /**
    * @see java.lang.Object#hashCode()
    */
   public int hashCode() {
      int h = (this.key == null) ? 0 : this.key.hashCode();
      return 31 * h + ((this.value == null) ? 0 : this.value.hashCode());
   }
   
   /**
    * @see java.lang.Object#toString()
    */
   public final String toString() {
      // Returns only the key, so pairs with the same key but different values print alike.
      return this.key;
   }
}
