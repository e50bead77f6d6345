/*
 * The first hidden prompt can be answered from the stored encrypted password without any UI. Every
 * other prompt posts a dialog to the UI thread and blocks the calling thread on a one-count latch.
 * The latch is released by OK, cancel, the activity's destruction, or a failed show. The volatile
 * cancelled flag is shared between those threads. Once it is set, later prompts return null and
 * shouldRetry is false. The caller must not be on the UI thread, because it waits for handlers
 * that run there.
 */
package com.bridavel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.bridavel.juicessh.R;
import com.bridavel.juicessh.models.Identity;
import com.bridavel.juicessh.models.User;
import com.bridavel.libssh.adapter.SSHAuthenticator;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Answers keyboard-interactive prompts by asking the user on the UI thread while the connecting
 * thread waits for the answer.
 */
public class InteractiveAuthenticator implements SSHAuthenticator.InteractiveAuthenticator {

	public final FragmentActivity activity;
	public final Identity identity;
	public volatile boolean cancelled;
	public boolean storedPasswordUsed;

	public InteractiveAuthenticator(FragmentActivity activity, Identity identity) {
		this.activity = activity;
		this.identity = identity;
	}

	/**
	 * The first hidden prompt is answered with the identity's stored password, if it has one;
	 * other prompts are put to the user.
	 */
	@Override
	public String getPromptAnswer(final String prompt, final boolean echo) {
		// The flag is set before decrypting, so the stored password is tried only once. If it
		// fails or decrypts to null, the prompt falls through to the dialog.
		if (!echo && !storedPasswordUsed && identity != null && identity.hasPassword()) {
			storedPasswordUsed = true;
			try {
				String password = Crypto.decrypt(identity.password, User.getPassword(activity));
				if (password != null)
					return password;
			} catch (Exception e) {
				Logger.info("InteractiveAuthenticator", "Could not decrypt the stored password");
			}
		}
		// After a cancel, or once the activity is finishing, no dialog is shown and the answer is
		// null.
		if (cancelled || activity.isFinishing())
			return null;

		final AtomicReference<String> answer = new AtomicReference<>();
		final CountDownLatch latch = new CountDownLatch(1);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The activity may be destroyed after the task was posted. Releasing the latch
				// here keeps the waiting thread from hanging.
				if (activity.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
					cancelled = true;
					latch.countDown();
					return;
				}
				final EditText input = new EditText(activity);
				input.setInputType(echo ? InputType.TYPE_CLASS_TEXT
						: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				final AlertDialog dialog = new CompatAlertDialogBuilder(activity)
						.applyTitleText(identity != null && identity.username != null ? identity.username : "")
						.applyMessageText(prompt)
						.applyView(input)
						.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								answer.set(input.getText().toString());
								latch.countDown();
							}
						})
						.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// cancel() runs the cancel listener below, which sets cancelled
								// and releases the latch with the answer still null.
								dialog.cancel();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								cancelled = true;
								latch.countDown();
							}
						})
						.create();
				// This observer releases the waiting thread if the activity is destroyed while the
				// dialog is open.
				final LifecycleEventObserver observer = new LifecycleEventObserver() {
					@Override
					public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
						if (event == Lifecycle.Event.ON_DESTROY) {
							cancelled = true;
							latch.countDown();
							dialog.dismiss();
						}
					}
				};
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						// Removing the observer on dismiss stops it from outliving the dialog.
						activity.getLifecycle().removeObserver(observer);
					}
				});
				activity.getLifecycle().addObserver(observer);
				try {
					dialog.show();
				} catch (RuntimeException e) {
					// When show throws, this counts as a cancel, so the connecting thread is not
					// left waiting.
					activity.getLifecycle().removeObserver(observer);
					cancelled = true;
					latch.countDown();
				}
			}
		});

		try {
			latch.await();
		} catch (InterruptedException e) {
			// An interrupt also counts as a cancel; the answer stays null unless OK already set
			// it.
			cancelled = true;
		}
		return answer.get();
	}

	/**
	 * A prompt without text is asked as a password prompt.
	 */
	@Override
	public String getAnswer(boolean echo) {
		// Uses the localized password text, so a hidden prompt without text can still take the
		// stored password.
		return getPromptAnswer(activity.getString(R.string.password), echo);
	}

	@Override
	public boolean shouldRetry() {
		return !cancelled && !activity.isFinishing();
	}
}
