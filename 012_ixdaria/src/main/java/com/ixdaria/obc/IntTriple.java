package com.ixdaria.obc;

/**
 * <p>A triple of integers.</p>
 *
 */
public class IntTriple
{
  /**
   * The first triple int.
   */
    private int iFirst;

  /**
   * The second triple int.
   */
    private int iSecond;

  /**
   * The third triple int.
   */
    private int iThird;

  /**
   * Constructor to construct an empty <code>IntTriple</code> object.
   */
  public IntTriple() { }

  /**
   * Constructor to construct an <code>IntTriple</code> object with three values.
   *
   * @param iP1       the first int
   * @param iP2       the second int
   * @param iP3       the third int
   */
  public IntTriple(int iP1, int iP2, int iP3) {
      iFirst = iP1;
      iSecond = iP2;
      iThird = iP3;
  }

  /**
   * Sets the first int.
   * @param i the int value
   */
  public final void setFirst(int i) {
      iFirst = i;
  }

  /**
   * Gets the first int.
   * @return the first int.
   */
  public final int getFirst() {
      return iFirst;
  }

  /**
   * Sets the second int.
   * @param i the int value
   */
  public final void setSecond(int i) {
      iSecond = i;
  }

  /**
   * Gets the second int.
   * @return the second int.
   */
  public final int getSecond() {
      return iSecond;
  }

  /**
   * Sets the third int.
   * @param i the int value
   */
  public final void setThird(int i) {
      iThird = i;
  }

  /**
   * Gets the third int.
   * @return the third int.
   */
  public final int getThird() {
      return iThird;
  }

  /**
   * Compares if <code>this</code> equals <code>other</code>
   * @param other the given <code>object</code> to be compared with <code>this</code>
   * @return true if they are equal, else false.
   */
  public final boolean equals(Object other) {
      if(other == null || !(other instanceof IntTriple)) {
          return false;
      }

      IntTriple that = (IntTriple) other;
      if(this.getFirst() == that.getFirst() && this.getSecond() == that.getSecond() && this.getThird() == that.getThird()) {
          return true;
      } else {
          return false;
      }
  }

  public final int hashCode() {
      return (iFirst * 31 + iSecond) * 31 + iThird;
  }

  /**
   * Clones this <code>IntTriple</code> object.
   */
  public final Object clone() {
      return new IntTriple(iFirst, iSecond, iThird);
  }
}
