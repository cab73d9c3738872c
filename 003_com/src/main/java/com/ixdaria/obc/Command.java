/*
 * Holds four strings describing a command: program, argument, action and target, where program can
 * be set only through the constructor. equals compares all four by value, and clone builds a new
 * Command holding the same four string references.
 */
package com.ixdaria.obc;

public class Command {
  private String program;
  private String argument;
  private String action;
  private String target;

  /**
   * The no-argument constructor is private, so outside code must supply all four values.
   */
  private Command() {
    super();
  }

  public Command(String program, String argument, String action,
                 String target) {
    this.program = program;
    this.argument = argument;
    this.action = action;
    this.target = target;

  }

  public final String getProgram() {
    return program;
  }

  public final void setArgument(String argument) {
    this.argument = argument;
  }

  public final String getArgument() {
    return argument;
  }

  public final String getAction() {
    return action;
  }

  public final void setAction(String action) {
    this.action = action;
  }

  public final String getTarget() {
    return target;
  }

  public final void setTarget(String target) {
    this.target = target;
  }

  public final boolean equals(Object object) {
    if ( (object == null) || !(object instanceof Command)) {
      return false;
    }
    Command comp = (Command)object;
    return program.equals(comp.getProgram()) &&
        argument.equals(comp.getArgument()) &&
        action.equals(comp.getAction()) &&
        target.equals(comp.target);
  }

  /**
   * Returns the fixed text "Command" for every instance, regardless of its field values.
   */
  public final String toString() {
    return "Command";
  }

  public final Object clone() {
    return new Command(program, argument, action, target);
  }
}
