package com.ixdaria.obc;

/**
 * Supplies the description a descriptor shows.
 */
public interface DescriptorSource {
  String getDescription();
}
