/*
 * Handles file start, end, skip, error and retry events of a log stream alike: each releases the
 * owning BlockRequestSender's backoff and then sets its interrupted flag. None of the five
 * handlers reads the event itself.
 */
package com.ixdaria.obc;

class RefreshListener extends AbstractLogListener
{
  private final BlockRequestSender owner;

  RefreshListener(BlockRequestSender requestSender)
  {
    owner = requestSender;
  }

  public final void onFileStart(PayloadEvent msg)
  {
    BlockRequestSender.getBackoff(owner).release();
    BlockRequestSender.setInterrupted(owner, true);
  }

  public final void onFileEnd(PayloadEvent msg)
  {
    BlockRequestSender.getBackoff(owner).release();
    BlockRequestSender.setInterrupted(owner, true);
  }

  public final void onFileSkip(PayloadEvent msg)
  {
    BlockRequestSender.getBackoff(owner).release();
    BlockRequestSender.setInterrupted(owner, true);
  }

  public final void onFileError(PayloadEvent msg)
  {
    BlockRequestSender.getBackoff(owner).release();
    BlockRequestSender.setInterrupted(owner, true);
  }

  public final void onRetry(PayloadEvent msg)
  {
    BlockRequestSender.getBackoff(owner).release();
    BlockRequestSender.setInterrupted(owner, true);
  }
}
