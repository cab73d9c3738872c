package com.ixdaria.backup;

/**
 * Brings a server address to one form, so that the same server written in
 * another case or with surrounding blanks gives the same key.
 */
public class AddressUtil
{
  public static final String normalize(String address) {
    return address.trim().toLowerCase();
  }
}
