/*
 * Runs a listener's start step on the main thread and blocks the calling thread until that step
 * reports back through the finish callback it is handed.
 */
package com.bridavel.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BlockingOnUIRunnable {
	public Context context;
	public BlockingOnUIRunnableListener listener;
	public final Runnable runnable;

	public BlockingOnUIRunnable(Context context, BlockingOnUIRunnableListener listener) {
		this.context = context;
		this.listener = listener;

		this.runnable = new Runnable() {
			@Override
			public void run() {
				BlockingOnUIFinishedListener finishedListener = new BlockingOnUIFinishedListener() {
					@Override
					public void onFinished() {
						synchronized(runnable) {
							runnable.notify();
						}
					}
				};

				if (BlockingOnUIRunnable.this.listener != null) {
					BlockingOnUIRunnable.this.listener.start(finishedListener);
				}
			}
		};
	}

	public void runAndWait() {
		// The monitor is held while posting, and the UI thread's notify needs that same monitor.
		// So notify cannot fire before wait() releases it, and the wake-up is not lost.
		synchronized(runnable) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(runnable);
			} else {
				new Handler(Looper.getMainLooper()).post(runnable);
			}

			try {
				runnable.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}

	public interface BlockingOnUIRunnableListener {
		void start(BlockingOnUIFinishedListener finish);
	}

	public interface BlockingOnUIFinishedListener {
		void onFinished();
	}
}
