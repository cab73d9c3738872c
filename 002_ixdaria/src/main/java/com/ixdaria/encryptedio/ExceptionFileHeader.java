/*
 * A BaseException subtype whose no-argument form uses a fixed default message.
 */
package com.ixdaria.encryptedio;

public class ExceptionFileHeader extends BaseException
{
  public ExceptionFileHeader()
  {
    super("Unspecified [FileHeader.Expt]");
  }
  
  public ExceptionFileHeader(String s)
  {
    super(s);
  }
}
