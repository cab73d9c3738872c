/*
 * An IOException whose no-argument constructor takes its message from a shared MessageBundle,
 * while the other constructor uses the message it is given.
 */
package com.ixdaria.obc;

import com.ixdaria.backup.MessageBundle;

import java.io.IOException;

public class BackupIOException extends IOException implements ShadowDirectoryOwner
{
 private static final MessageBundle resources = new MessageBundle();

 public BackupIOException()
 {
  // Uses the message stored under MessageBundle's IO_ERROR key.
  this(resources.getMessage(MessageBundle.IO_ERROR));
 }

 public BackupIOException(String message)
 {
  super(message);
 }
}
