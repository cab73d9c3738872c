package com.ixdaria.backup;

/**
 * <b>ArchiveOptions</b> contains four flags describing archive file options.
 */
public class ArchiveOptions {

  /** sparse file flag */
  private boolean sparse;
  /** hidden attribute flag */
  private boolean hidden;
  /** locked file flag */
  private boolean locked;
  /** read-only attribute flag */
  private boolean readOnly;
  /**
   * Constructor of <code>ArchiveOptions</code>.
   * <p>All values are set to <code>false</code> by default.</p>
   */
  public ArchiveOptions() {
    // Every flag starts as false.
    this(false, false, false, false);
  }
	
  /**
   * Constructor of <code>ArchiveOptions</code>.
   *
   * @param sparse	set the sparse file flag
   * @param hidden	set the hidden attribute flag
   * @param locked	set the locked file flag
   * @param readOnly	set the read-only attribute flag
   */
  public ArchiveOptions(
    boolean sparse, 
    boolean hidden, 
    boolean locked, 
    boolean readOnly) {
    this.sparse = sparse;
    this.hidden = hidden;
    this.locked = locked;
    this.readOnly = readOnly;
  }

  /**
   * Return the sparse file flag.
   *
   * @see ArchiveOptions#ArchiveOptions(boolean,boolean,boolean,boolean)
   */
  public final boolean isSparse() {
    return this.sparse;
  }
	
  /**
   * Return the hidden attribute flag.
   *
   * @see ArchiveOptions#ArchiveOptions(boolean,boolean,boolean,boolean)
   */
  public final boolean isHidden() {
    return this.hidden;
  }
	
  /**
   * Return the locked file flag.
   *
   * @see ArchiveOptions#ArchiveOptions(boolean,boolean,boolean,boolean)
   */
  public final boolean isLocked() {
    return this.locked;
  }
	
  /**
   * Return the read-only attribute flag.
   *
   * @see ArchiveOptions#ArchiveOptions(boolean,boolean,boolean,boolean)
   */
  public final boolean isReadOnly() {
    return this.readOnly;
  }

  /**
   * Check whether the <code>ArchiveOptions</code> is the same as the
   * specified (cloned) object.
   *
   * @param obj	specified object to compare
   *		
   * @return		<code>true</code> if 2 objects are the same. 
   *			<code>false</code> otherwise
   */
  public final boolean equals(Object obj) {
    // All four flags must match. toString is the same for every instance, so it cannot tell two
    // sets of options apart.
    if((obj != null) && (obj instanceof ArchiveOptions)) {
      ArchiveOptions opt = (ArchiveOptions) obj;
      return ((this.sparse == opt.isSparse()) && (this.hidden == opt.isHidden()) && (this.locked == opt.isLocked()) && (this.readOnly == opt.isReadOnly()));
    }
    return false;
  }

  public final int hashCode() {
    // Built from the same four flags that equals compares.
    return (this.sparse ? 1 : 0) | (this.hidden ? 2 : 0) | (this.locked ? 4 : 0) | (this.readOnly ? 8 : 0);
  }

  public final String toString() {
    // A fixed label that does not depend on the flag values.
    return "Archive";
  }

  /**
   * Clones the content of the <code>ArchiveOptions</code>.
   *
   * @return	a cloned copy of the options
   */
  public final Object clone() {
    // Builds a fresh instance from the four flags instead of calling Object.clone().
    return new ArchiveOptions(this.sparse, this.hidden, this.locked, this.readOnly);
  }
}
