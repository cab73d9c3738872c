/*
 * Turns log and stop events into the stop status, cancel flag and progress events of the owning
 * RequestGenerator. Error and warning handlers record a status in which error takes precedence
 * over warning, while the stop handlers also set cancelled and abort the request writer. onAuth
 * turns a DialogProgressEvent into percent, transfer rate, time-left and uploaded-size events on
 * the owner's event sink.
 */
package com.ixdaria.backup;

class BackupStatusListener extends LogEventAdapter
{
	private final RequestGenerator owner;

	BackupStatusListener(RequestGenerator owner)
	{
		this.owner = owner;
	}

	public final void doLogWarn(ValueEvent event) {
	}

	public final void doLogError(ValueEvent event) {
		// Error overrides any earlier status; sendInfoReport sets the same error status.
		this.owner.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
	}

	public final void sendWarningReport(ValueEvent event) {
		// A warning never downgrades an error status.
		if (!("BS_STOP_SUCCESS_WITH_ERROR".equals(this.owner.stopStatus))) {
			this.owner.stopStatus = "BS_STOP_SUCCESS_WITH_WARNING";
		}
	}

	public final void sendInfoReport(ValueEvent event) {
		this.owner.stopStatus = "BS_STOP_SUCCESS_WITH_ERROR";
	}

	public final void onFileError(ValueEvent event) {
		this.owner.stopStatus = "BS_STOP_BY_SCHEDULER";
		this.owner.cancelled = true;
		this.owner.requestWriter.abort();
	}

	public final void onFileEnd(ValueEvent event) {
		this.owner.stopStatus = "BS_STOP_BY_USER";
		this.owner.cancelled = true;
		// The checksum generator may be null, so it is cancelled only when present; the request
		// writer is aborted by every stop handler.
		if (this.owner.checksumGenerator != null)
			this.owner.checksumGenerator.cancel("");
		this.owner.requestWriter.abort();
	}

	public final void onFileStart(ValueEvent event) {
		// This is the only stop handler that reports the event text as an error on the sink before
		// stopping.
		this.owner.eventSink.fireLogErrorEvent(event.toString());
		this.owner.stopStatus = "BS_STOP_BY_SYSTEM_ERROR";
		this.owner.cancelled = true;
		this.owner.requestWriter.abort();
	}

	public final void onSpoolStart(ValueEvent event) {
		this.owner.stopStatus = "BS_STILL_RUNNING";
		this.owner.cancelled = true;
		this.owner.requestWriter.abort();
	}

	public final void onSummary(ValueEvent event) {
		this.owner.stopStatus = "BS_STOP_BY_QUOTA_EXCEEDED";
		this.owner.cancelled = true;
		this.owner.requestWriter.abort();
	}

	public final void onAuth(ValueEvent event) {
		if (event == null) {
			return;
		}
		// Without a positive total there is nothing to divide by, so no progress is reported.
		if (this.owner.totalBytes <= 0L) {
			return;
		}
		DialogProgressEvent evt = (DialogProgressEvent)event.getValue();

		long total = evt.uploadedBytes;
		long percentage = evt.dialogProgress;

		float percent = 0.0F;
		// Worked example: a total of 1000 bytes and 250 sent after 5 s give 25.0 percent, 50 bytes
		// per second, a rate event of 400 (bytes times 8 per second), and 750 bytes and 15 s left;
		// within the first second the rate and time left stay 0.
		if (percentage > 0L) {
			percent = (float)percentage / (float)this.owner.totalBytes;
		}
		this.owner.eventSink.fireSetTotalPercentEvent(new Float(percent * 100.0F));

		long millis = System.currentTimeMillis() - this.owner.startTime;
		long seconds = millis / 1000L;
		long bps = seconds > 0L ? percentage / seconds : 0L;
		long bps2 = seconds > 0L ? percentage * 8L / seconds : 0L;
		long leftForAll = this.owner.totalBytes - percentage;
		long secondsLeft = bps > 0L ? leftForAll / bps : 0L;

		// Once the sent count reaches the total, size left is 0, the owner's baseSize is reported
		// as uploaded, and no rate event is fired.
		if (percentage < this.owner.totalBytes)
		{
			EstimatedTimeInfo etaInfo = new EstimatedTimeInfo();
			etaInfo.timeLeft = secondsLeft;
			etaInfo.sizeLeft = leftForAll;
			this.owner.eventSink.fireSetEstimatedTimeLeftInfoEvent(etaInfo);

			UploadedInfo uInfo = new UploadedInfo();
			uInfo.uploadedSize = percentage;
			uInfo.uploadedCount = new Integer(this.owner.completedCount).longValue();
			this.owner.eventSink.fireSetUploadedInfoEvent(uInfo);

			this.owner.eventSink.fireSetTransferRateEvent(new Long(bps2));
		} else {
			EstimatedTimeInfo etaInfo = new EstimatedTimeInfo();
			etaInfo.timeLeft = secondsLeft;
			etaInfo.sizeLeft = 0L;
			this.owner.eventSink.fireSetEstimatedTimeLeftInfoEvent(etaInfo);

			UploadedInfo uInfo = new UploadedInfo();
			uInfo.uploadedSize = this.owner.baseSize;
			uInfo.uploadedCount = new Integer(this.owner.completedCount).longValue();
			this.owner.eventSink.fireSetUploadedInfoEvent(uInfo);
		}
	}
}
