/*
 * Holds four strings (name, argument, value and options) and compares commands by all four. Only
 * name has no setter, so it stays fixed after construction.
 */
package com.ixdaria.backup;

public class Command
{
  private String name;
  private String argument;
  private String value;
  private String options;
  
  private Command() {}
  
  public Command(String name, String argument, String value, String options)
  {
    this.name = name;
    this.argument = argument;
    this.value = value;
    this.options = options;
  }
  
  public final String getName()
  {
    return this.name;
  }
  
  public final void setArgument(String argument)
  {
    this.argument = argument;
  }
  
  public final String getArgument()
  {
    return this.argument;
  }
  
  public final String getValue()
  {
    return this.value;
  }
  
  public final void setValue(String value)
  {
    this.value = value;
  }
  
  public final String getOptions()
  {
    return this.options;
  }
  
  public final void setOptions(String options)
  {
    this.options = options;
  }
  
  /**
   * Two commands are equal only when all four fields match; each field of this object must be
   * non-null, since equals is called on it.
   */
  public final boolean equals(Object other)
  {
    if ((other == null) || (!(other instanceof Command))) {
      return false;
    }
    Command command = (Command)other;
    
    return (this.name.equals(command.getName())) && (this.argument.equals(command.getArgument())) && (this.value.equals(command.getValue())) && (this.options.equals(command.options));
  }
  
  /**
   * Returns the same text for every instance and shows none of the field values.
   */
  public final String toString()
  {
    return "Command";
  }
  
  /**
   * Returns a new Command with the same four strings; the String objects are shared, not copied.
   */
  public final Object clone()
  {
    return new Command(this.name, this.argument, this.value, this.options);
  }
}
