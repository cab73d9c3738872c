/*
 * Declares the handlers that ServiceAdapter.handleNewMessage looks up by reflection. It takes the
 * prefix "request" when the source id is "do" and "poll" otherwise, upper-cases the command's
 * first letter, and looks for a method taking (String, PollMessage), so renaming a method changes
 * which command it answers. The returned message's reply flag decides approval and its result
 * becomes the reply text; a null return or a thrown exception gives an unapproved reply.
 */
package com.ixdaria.net;

/**
 * Answers the polls and actions that reach a ServiceAdapter. A poll named X goes to pollX and an
 * action ("do") named X to requestX, each with the sender's id and the message.
 */
public interface PollHandler
{
	/**
	 * The command "shutdown" that ServiceAdapter.requestShutdown sends lands here.
	 */
	public PollMessage pollShutdown(String from, PollMessage pm);
	public PollMessage pollUpdateAvailable(String from, PollMessage pm);
	public PollMessage pollCriticalUpdate(String from, PollMessage pm);
	public PollMessage pollDownloadAvailable(String from, PollMessage pm);
	public PollMessage pollInstallRequired(String from, PollMessage pm);
	public PollMessage pollOriginalVersion(String from, PollMessage pm);
	public PollMessage pollCurrentVersion(String from, PollMessage pm);
	public PollMessage pollDownloadProgress(String from, PollMessage pm);
	public PollMessage pollInstallProgress(String from, PollMessage pm);
	public PollMessage pollDownloadResult(String from, PollMessage pm);
	public PollMessage pollInstallResult(String from, PollMessage pm);
	public PollMessage pollMessageAck(String from, PollMessage pm);
	public PollMessage pollConfigUpdated(String from, PollMessage pm);
	public PollMessage pollFileCheck(String from, PollMessage pm);
	public PollMessage pollReadyState(String from, PollMessage pm);
	public PollMessage pollStateFlagP(String from, PollMessage pm);
	public PollMessage pollFileCheckAlt(String from, PollMessage pm);
	public PollMessage pollStateFlagR(String from, PollMessage pm);
	public PollMessage pollStateFlagS(String from, PollMessage pm);
	/**
	 * The request methods are reached only when the source id is exactly "do"; any other source id
	 * is routed to a poll method.
	 */
	public PollMessage requestManualDownload(String from, PollMessage pm);
	public PollMessage requestManualInstall(String from, PollMessage pm);
	public PollMessage requestManualUpgrade(String from, PollMessage pm);
	public PollMessage requestManualDowngrade(String from, PollMessage pm);
}
