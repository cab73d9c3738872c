package com.ixdaria.obc;

/**
 * <p>One OS command object.</p>
 *
 */
public class Command
{
  /**
   * The program of this command.
   */
    private String program;

  /**
   * The argument of this command.
   */
    private String argument;

  /**
   * The directory where this command will run.
   */
    private String directory;

  /**
   * The exit message label of this command.
   */
    private String label;

  /**
   * Constructor to construct an empty <code>Command</code> object.
   */
  private Command() { }

  /**
   * Constructor to construct a <code>Command</code> object with all parameters set.
   * @param program       the command program to execute
   * @param argument      the list of arguments given when the program is run
   * @param directory     the directory where this command will run
   * @param label         the exit message text
   */
  public Command(String program, String argument, String directory, String label) {
      this.program       = program;
      this.argument      = argument;
      this.directory     = directory;
      this.label         = label;
  }

  /**
    * Gets the command program to execute.
    * @return String
    */
  public final String getProgram() {
      return program;
  }

  /**
    * Gets the list of arguments given when the program is run.
    * @return String
    */
  public final String getArgument() {
      return argument;
  }

  /**
    * Gets the directory where this command runs.
    * @return String
    */
  public final String getDirectory() {
      return directory;
  }

  /**
    * Gets the exit message text.
    * @return String
    */
  public final String getLabel() {
      return label;
  }

  /**
   * Determines if <code>this</code> equals the <code>other</code> object.
   * <p>
   * @return true if they are identical, else false.
   */
  public final boolean equals(Object other) {
      if(other == null || !(other instanceof Command)) {
          return false;
      }

      Command that = (Command) other;
      if(this.program.equals(that.getProgram()) &&
         this.argument.equals(that.getArgument()) &&
         this.directory.equals(that.getDirectory()) &&
         this.label.equals(that.label)) {
          return true;
      } else {
          return false;
      }
  }

  /**
   * Gets the string representation of this <code>Command</code> object.
   */
  public final String toString() {
    return "Command";
  }

  /**
   * Clones this <code>Command</code> object.
   */
  public final Object clone() {
      return new Command(program, argument, directory, label);
  }
}
