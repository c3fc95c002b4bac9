/*
 * Holds the EventBus message types passed between UpdateManager, the update dialogs and the parts
 * that check and download updates. Each type is a plain holder with public fields; the empty ones
 * signal by their type alone.
 */
package yusi.update;

import yusi.struct.base.StructStatusBase;

public class UpdateEvent
{
	public enum DownloadState {
		Downloading,
		Finish,
		Fail
	}

	public static class UpdateRequestEvent
	{
		public StructStatusBase.StructResult result;
		public boolean isForce;

		public UpdateRequestEvent(StructStatusBase.StructResult result, boolean isForce) {
			this.result = result;
			this.isForce = isForce;
		}
	}

	public static class UpdateShowNotifyEvent
	{
		public boolean showNotify;

		public UpdateShowNotifyEvent(boolean showNotify)
		{
			this.showNotify = showNotify;
		}
	}

	public static class UpdateShowDownloadEvent
	{
	}

	/**
	 * Either reports progress while the state is Downloading, or reports a final Finish or Fail
	 * state.
	 */
	public static class UpdateProgressEvent
	{
		public int progress;
		public DownloadState state;

		public UpdateProgressEvent(int progress) {
			this.progress = progress;
			this.state = DownloadState.Downloading;
		}

		/**
		 * Progress stays at its default of 0 when an event is built from a state alone.
		 */
		public UpdateProgressEvent(DownloadState state) {
			this.state = state;
		}
	}

	public static class UpdateCancelEvent
	{
	}

	public static class UpdateInstallLastEvent
	{
		public String fileName;

		public UpdateInstallLastEvent(String fileName) {
			this.fileName = fileName;
		}
	}

}
