/*
 * Tracks a one-time cancellation. cancel runs the registered listener and any platform
 * CancellationSignal outside the lock. setOnCancelListener waits for a running cancel to finish,
 * and if the signal is already canceled it calls the new listener at once.
 */
package app.cancel;

import android.os.CancellationSignal;

public final class CancelableSignal {
	public OnCancelListener cancelListener;
	public boolean cancelInProgress;
	public boolean canceled;
	public Object cancellationObject;

	public interface OnCancelListener {
		public void onCancel();
	}

	/**
	 * Only the first call acts. The listener and signal are copied under the lock so the callbacks
	 * run unlocked, and the finally block wakes waiters even if a callback throws.
	 */
	public void cancel() {
		OnCancelListener listenerCopy;
		Object signalCopy;
		synchronized(this) {
			if(canceled)
				return;
			canceled = true;
			cancelInProgress = true;
			listenerCopy = cancelListener;
			signalCopy = cancellationObject;
		}
		try {
			if(listenerCopy != null)
				listenerCopy.onCancel();
			if(signalCopy != null)
				((CancellationSignal)signalCopy).cancel();
		}
		finally {
			synchronized(this) {
				cancelInProgress = false;
				notifyAll();
			}
		}
	}

	public boolean isCanceled() {
		synchronized(this) {
			return canceled;
		}
	}

	public void setOnCancelListener(OnCancelListener newListener) {
		synchronized(this) {
			waitForCancelCompletion();

			if(cancelListener == newListener)
				return;
			cancelListener = newListener;
			if(!canceled || newListener == null)
				return;
		}
		newListener.onCancel();
	}

	/**
	 * The caller must hold this object's monitor, as wait requires. Interrupts are swallowed and
	 * the loop keeps waiting.
	 */
	public final void waitForCancelCompletion() {
		while(cancelInProgress)
			try {
				wait();
			}
			catch(InterruptedException e) {}
	}
}
