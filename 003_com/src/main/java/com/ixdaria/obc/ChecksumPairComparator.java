/*
 * Orders BinaryKey objects for sorted collections. Keys are compared first by sort value, then
 * byte by byte, then by index, so two keys are equal only when all three match. A mixed
 * IdentifiedBlock/ChunkPointer pair is compared on only the low 32 bits of the sort value.
 */
package com.ixdaria.obc;

import java.util.Comparator;

class ChecksumPairComparator
implements Comparator
{
  /**
   * Null or non-BinaryKey arguments throw RuntimeException instead of returning an order.
   */
  public final int compare( Object o1, Object o2 )
  {
    if ( o1 == null )
      throw new RuntimeException( "[ChecksumPair.COMPARATOR.compare] o1 cannot be null" );
    
    if ( o2 == null )
      throw new RuntimeException( "[ChecksumPair.COMPARATOR.compare] o2 cannot be null" );
    
    if( !( o1 instanceof BinaryKey ) )
      throw new RuntimeException( "[ChecksumPair.COMPARATOR.compare] o1 is not an instance of ChecksumPair" );

    if( !( o2 instanceof BinaryKey ) )
      throw new RuntimeException( "[ChecksumPair.COMPARATOR.compare] o2 is not an instance of ChecksumPair" );
    
    BinaryKey b1 = (BinaryKey) o1;
    BinaryKey b2 = (BinaryKey) o2;
      
    long sortValue1 = b1.getSortValue(); // get the first value
    long sortValue2 = b2.getSortValue(); // get the other value

    boolean secondarySort =
      ( b1 instanceof IdentifiedBlock && b2 instanceof ChunkPointer ) ||
      ( b1 instanceof ChunkPointer && b2 instanceof IdentifiedBlock );

    if ( secondarySort )
    {
      // Mixed block kinds are compared on the int part of the sort value only
      int index1 = (int) sortValue1;
      int index2 = (int) sortValue2;
      if ( index1 < index2 )
        return -1;
      if ( index1 > index2 )
        return 1;
    }
    else
    {
      if ( sortValue1 < sortValue2 )
        return -1;
      if ( sortValue1 > sortValue2 )
        return 1;
    }
    // Equal sort values: compare the bytes, then the index
    for ( int i = 0; i < BinaryKey.bytesOf( b1 ).length; i++ )
    {
      if ( BinaryKey.bytesOf( b1 )[ i ] < BinaryKey.bytesOf( b2 )[ i ] )
        return -1;
      if ( BinaryKey.bytesOf( b1 )[ i ] > BinaryKey.bytesOf( b2 )[ i ] )
        return 1;
    }
    
    if ( BinaryKey.indexOf( b1 ) < BinaryKey.indexOf( b2 ) )
      return -1;
    if ( BinaryKey.indexOf( b1 ) > BinaryKey.indexOf( b2 ) )
      return 1;

    return 0;
  }
}
