/*
 * Hosts an interactive terminal for a connection session. Incoming intents are parsed and routed
 * to the handler callbacks (connect, resume, run snippet, disconnect). These callbacks obtain a
 * ConnectionSession and then call attachTerminal to put a TerminalView on screen. setupContent
 * builds the fixed layout once: a vertical container holding the terminal area and the on-screen
 * key pager. Later methods add or remove views inside that container. The connectionSession,
 * terminalView and sessionProvider fields are shared across most methods and stay null until a
 * session is attached, so many handlers check them first. Input is held back with setActive(false)
 * on pause and released with setActive(true) once a view is attached or resumed.
 */
package com.bridavel.juicessh.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.bridavel.ConnectionSession;
import com.bridavel.TerminalIntents;
import com.bridavel.Logger;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.connections.ConnectionManager;
import com.bridavel.juicessh.connections.listeners.BasicTransportChainListener;
import com.bridavel.juicessh.connections.transports.ConnectionProvider;
import com.bridavel.juicessh.connections.transports.TerminalSessionProvider;
import com.bridavel.juicessh.db.DB;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.Connection;
import com.bridavel.juicessh.models.PortForward;
import com.bridavel.juicessh.models.Snippet;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.parsers.ConnectionIntentParser;
import com.bridavel.juicessh.views.TerminalThemedButton;
import com.bridavel.juicessh.views.TerminalView;
import com.bridavel.AppSettings;
import com.bridavel.KeyboardPagerAdapter;
import com.bridavel.BaseTransport;
import com.bridavel.ColorSchemes;
import com.bridavel.PurchaseVerifier;
import com.bridavel.SessionManager;
import com.bridavel.TerminalSequences;
import com.bridavel.util.BackgroundPrompt;
import com.bridavel.util.SessionedFragmentActivity;
import com.bridavel.util.TerminalGestureListener;
import com.bridavel.CompatAlertDialogBuilder;
import com.bridavel.DontShowAgainDialog;
import com.bridavel.TerminalBellListener;

import dratevo.androidterm.emulatorview.EmulatorView;
import dratevo.androidterm.emulatorview.TermSession;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the parsed-intent handler so ConnectionIntentParser can call back into onConnect,
 * onResume, onRunConnection, onRunSession and onDisconnect. Most of these paths end either by
 * attaching a terminal or by finishing the activity.
 */
public class TerminalEmulatorActivity extends SessionedFragmentActivity implements ConnectionIntentParser.ParsedConnectionIntentHandler {
	/**
	 * Both layouts are inflated once in setupContent and are only added to or removed from
	 * rootContainer while text is being selected.
	 */
	public LinearLayout selectionToolbar, startPointLayout;
	/**
	 * rootLayout is the content root. terminalContainer holds terminalView and, when required, the
	 * tutorial overlay on top of it.
	 */
	public RelativeLayout rootLayout, terminalContainer, tutorialOverlay;
	public LinearLayout rootContainer;
	public ViewPager viewPager;
	public TerminalThemedButton ctrlButton;
	public TerminalThemedButton escButton;
	public TerminalView terminalView;
	public KeyboardPagerAdapter keyboardAdapter;
	public ConnectionSession connectionSession;
	public TerminalSessionProvider sessionProvider;
	/**
	 * Mirror the latched state of the on-screen Ctrl and Esc buttons. resetSpecialKeys clears them
	 * after another key is sent.
	 */
	public boolean ctrlPressed = false;
	public boolean escPressed = false;
	/**
	 * Loaded from terminal:font_size by applyTerminalTheme. The volume keys change it by one step
	 * and save it back under the same key.
	 */
	public int fontSize;
	/**
	 * Set by context menu item 8 and cleared in onPause. While it is true, that menu item is left
	 * out.
	 */
	public boolean screenLockedOn = false;
	/**
	 * Set from the session provider in attachTerminal. A function key press reads it from config
	 * only if it is still null.
	 */
	public String terminalType;
	/**
	 * Cleared in onPause. An AtomicBoolean so it can be read from threads other than the UI
	 * thread.
	 */
	public final AtomicBoolean resumed = new AtomicBoolean(false);

	@Override
	public void onRunConnection(Connection conn, Snippet snippet, boolean attach) {
		// Opens a new connection and finishes as soon as its session is created, so this path
		// never shows a terminal. The snippet and attach flag are handed to the returned
		// ConnectionSession.
		ConnectionSession cs = conn.connect(this, new BasicTransportChainListener() {

			@Override
			public void onTransportStarted() {
			}

			@Override
			public void onSessionCreated(int chainId, UUID sessionKey) {
				finish();
			}

		});
		cs.setSnippet(snippet);
		cs.setAttach(attach);
	}


	@Override
	public void onResume(final int chainId, final UUID key) {
		// Three cases. If this chain is already shown, its view is reattached or just reactivated
		// without a lookup. Otherwise the current view is detached and both fields cleared, and
		// then ConnectionManager is asked for the requested chain.
		if(connectionSession != null) {
			// If the chain id is for the chain we're currently looking at, we can just switch to it without reloading
			if(connectionSession.id == chainId) {
				// If the terminal isn't attached, attach it
				if(terminalView == null || terminalView.getParent() == null) {
					attachTerminal();
				} else {
					// Otherwise just undelay our input
					connectionSession.setActive(true);
					applyTerminalTheme();
				}

				return;
			}

			// Otherwise detach from our current chain
			if(terminalView != null && terminalView.getParent() != null)
				((ViewGroup) terminalView.getParent()).removeView(terminalView);

			// Clearing terminalView makes attachTerminal build a fresh view for the new chain
			// rather than reuse the view bound to the old session.
			terminalView = null;
			connectionSession = null;
		}

		// Resume connection
		ConnectionManager.getChain(this, new ConnectionManager.ChainRequest() {

			@Override
			public void onChain(ConnectionSession chain) {
				connectionSession = chain;
				// Attach the chain
				attachTerminal();
			}

			@Override
			public int getChainId() {
				return chainId;
			}

			@Override
			public UUID getSessionKey() {
				return key;
			}

			@Override
			public void onError() {
				// A denied resume only logs, so the activity stays open with whatever is on
				// screen.
				Logger.warn("TerminalEmulatorActivity", "resume denied");
			}

			@Override
			public void onNotFound() {
				// An unknown chain id closes the activity.
				finish();
			}

		});
	}


	@Override
	public void onConnect(final ConnectionProvider provider, final boolean reconnect, boolean insecure) {

		// Toggle port forwarding
		if(provider instanceof PortForward) {
			((PortForward) provider).toggle(this, new PortForward.OnToggleCompleteListener() {

				@Override
				public void onToggleComplete(boolean active) {
					finish();
				}

			});
			return;
		}

		// Make TransportListener
		BasicTransportChainListener tpl = new BasicTransportChainListener() {

			@Override
			public void onTransportStarted() {
				setResult(RESULT_CANCELED);
				finish();
			}

			@Override
			public void onSessionCreated(final int chainId, final UUID sessionKey) {
				Intent intent = new Intent();
				// The result carries the chain id as an int under session_id and the key as a
				// string under session_key.
				intent.putExtra("session_id", chainId);
				intent.putExtra("session_key", sessionKey.toString());
				setResult(RESULT_OK, intent);

				// Only a plain first connection keeps the activity open and attaches the terminal.
				// A reconnect or an insecure connect finishes with the result already set.
				// attachTerminal changes views, so it is posted to the UI thread.
				if(!reconnect && !insecure) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							attachTerminal();

							int type = provider.getConnection().type;
						}

					});

					return;
				}

				finish();
			}

		};

		// The returned session is stored in connectionSession, which attachTerminal reads.
		// insecure selects connectWithSnippet instead of connect.
		if(insecure)
			connectionSession = provider.getConnection().connectWithSnippet(this, tpl);
		else
			connectionSession = ((ConnectionProvider) provider).getConnection().connect(this, tpl);
	}

	@Override
	public void onError(int chainId, String message) {
		// Any error is logged, shown briefly as a toast, and ends the activity.
		Logger.warn("TerminalEmulatorActivity", message);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {

		// Menu, volume and D-pad centre are consumed on both down and up events, and they act only
		// on ACTION_DOWN. All other keys fall through to the default dispatch at the end.
		switch(e.getKeyCode()) {

			case KeyEvent.KEYCODE_MENU:

				if(e.getAction() == KeyEvent.ACTION_DOWN && terminalView != null) {
					try {
						// Opens the menu built by onCreateContextMenu. The terminal view is
						// registered for it in createTerminalView.
						openContextMenu(terminalView);
					} catch(NullPointerException npe) {
						npe.printStackTrace();
					}
				}

				return true;

			case KeyEvent.KEYCODE_VOLUME_UP:

				// Increase font size
				if(e.getAction() == KeyEvent.ACTION_DOWN && terminalView != null) {
					Logger.warn("TerminalEmulatorActivity", "Font: " + fontSize + "++");
					// Each press grows the size by one and saves it, for example 8 becomes 9.
					// applyTerminalTheme reloads the saved value the next time it runs.
					fontSize++;
					terminalView.setTextSize(fontSize);
					Config.setValue("terminal:font_size", String.valueOf(fontSize), this);
				}

				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:

				// Decrease font size
				if(e.getAction() == KeyEvent.ACTION_DOWN && terminalView != null && fontSize > 1) {
					Logger.warn("TerminalEmulatorActivity", "Font: " + fontSize + "--");
					fontSize--;
					terminalView.setTextSize(fontSize);
					Config.setValue("terminal:font_size", String.valueOf(fontSize), this);
				}

				return true;

			case KeyEvent.KEYCODE_DPAD_CENTER:

				// Toggle CTRL
				if(e.getAction() == KeyEvent.ACTION_DOWN && terminalView != null) {
					// The first centre press arms control mode on the view and lights the Ctrl
					// button. A second press while latched cancels it and sends an ESC byte
					// instead.
					if(ctrlPressed) {
						terminalView.cancelSpecialKeyStatus();
						resetSpecialKeys();
						// Write ESC if user pressed ctrl twice
						terminalView.getTermSession().write(new byte[] { 27 }, 0, 1);
					} else {
						terminalView.sendControlKey();
						ctrlPressed = true;

						if(ctrlButton != null)
							ctrlButton.setState(1);
					}
				}

				return true;
		}

		return super.dispatchKeyEvent(e);
	}

	@Override
	public void onRunSession(final int chainId, final UUID key, final Snippet snippet, final boolean attach) {
		// Resume connection
		ConnectionManager.getChain(this, new ConnectionManager.ChainRequest() {

			@Override
			public void onChain(ConnectionSession chain) {

				// Run the snippet in the session's terminal
				BaseTransport transport = chain.getTransport();

				if(snippet != null && snippet.content != null && transport instanceof TerminalSessionProvider)
					((TerminalSessionProvider) transport).getTermSession().write(snippet.content.endsWith("\n") ? snippet.content : snippet.content + "\n");

				// attach carries the intent's background flag: a background run leaves the terminal closed.
				if(!attach) {
					connectionSession = chain;

					// Attach the chain
					attachTerminal();
				} else {
					finish();
				}
			}

			@Override
			public int getChainId() {
				return chainId;
			}

			@Override
			public UUID getSessionKey() {
				return key;
			}

			// A denied lookup is ignored, and the activity stays as it is.
			@Override
			public void onError() {

			}

			@Override
			public void onNotFound() {
				finish();
			}

		});
	}

	@Override
	public void onDisconnect(int chainId, UUID key) {
		// Asks ConnectionManager to drop the chain. The finish at the end runs straight away
		// whatever the outcome, so the finish inside onChain only matters for the chain currently
		// shown.
		ConnectionManager.requestDrop(this, new ConnectionManager.ChainRequest() {

			@Override
			public void onChain(ConnectionSession chain) {
				Logger.warn("TerminalEmulatorActivity", "Disconnected chain: " + getChainId());

				// If we successfully disconnected a chain, finish
				if(connectionSession != null && chain.id == connectionSession.id)
					finish();
			}

			@Override
			public int getChainId() {
				return chainId;
			}

			@Override
			public UUID getSessionKey() {
				return key;
			}

			@Override
			public void onError() {
				Logger.warn("TerminalEmulatorActivity", "Denied disconnection of chain: " + getChainId());
			}

			@Override
			public void onNotFound() {
				Logger.warn("TerminalEmulatorActivity", "Couldn't find chain to disconnect: " + getChainId());
			}

		});

		finish();
	}

	@Override
	public void setupContent(Bundle savedInstanceState) {
		// Built once. rootLayout wraps rootContainer, a vertical LinearLayout that receives
		// terminalContainer and then the key pager above or below it.
		rootLayout = new RelativeLayout(this);
		rootContainer = new LinearLayout(this);
		rootContainer.setOrientation(LinearLayout.VERTICAL);
		rootContainer.setGravity(Gravity.CENTER);

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inject the fancy tabbed pager
		viewPager = (ViewPager) inflater.inflate(R.layout.view_keyboard, rootContainer, false);

		// Inject text selection toolbar
		selectionToolbar = (LinearLayout) inflater.inflate(R.layout.layout_selection_toolbar, rootContainer, false);
		// Inflated with rootContainer only for layout params and not attached.
		// showStartPointLayout adds it when selection begins.
		startPointLayout = (LinearLayout) inflater.inflate(R.layout.layout_select_start, rootContainer, false);

		keyboardAdapter = new KeyboardPagerAdapter(viewPager);
		// The Ctrl and Esc buttons come from the adapter's keys view so their lit state can follow
		// ctrlPressed and escPressed.
		ctrlButton = keyboardAdapter.getKeysView().findViewById(R.id.button_ctrl);
		escButton = keyboardAdapter.getKeysView().findViewById(R.id.button_esc);

		// Inject the tutorial overlay
		tutorialOverlay = (RelativeLayout) inflater.inflate(R.layout.view_tutorial_terminal, null, false);
		Button okButton = tutorialOverlay.findViewById(R.id.button_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Storing "true" stops attachTerminal from showing the overlay again, since it
				// shows it only for a stored false value.
				Config.setValue("tutorial:terminal", "true", TerminalEmulatorActivity.this);

				if(tutorialOverlay.getParent() != null)
					((ViewGroup) tutorialOverlay.getParent()).removeView(tutorialOverlay);
			}
		});

		// Set 35dp
		final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());

		// Update UI based on keyboard state
		viewPager.setAdapter(keyboardAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int page) {

				// Switch layout params for tabs view
				if(page == 1) {
					((LinearLayout.LayoutParams) viewPager.getLayoutParams()).setMargins(0, 0, 0, 0 - margin); // Negative bottom margin
					keyboardAdapter.getInputView().requestFocus();
				} else {
					((LinearLayout.LayoutParams) viewPager.getLayoutParams()).setMargins(0, 0, 0, 0);

					if(terminalView != null)
						terminalView.requestFocus();
				}

			}

		});

		// Send typed commands on enter
		keyboardAdapter.getInputView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Sends on the Enter release with the text trimmed and one newline added, for
				// example "  ls -la " becomes "ls -la\n". The field is emptied before writing so
				// the next command starts blank.
				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP && terminalView != null && terminalView.getTermSession() != null) {
					// Send command
					final String toSend = keyboardAdapter.getInputView().getText().toString().trim() + "\n";

					// Empty the input
					keyboardAdapter.getInputView().setText("");

					terminalView.getTermSession().write(toSend);
					return true;
				}

				return false;
			}

		});

		keyboardAdapter.getInputView().setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A key-event Enter (event set) is sent by the key listener on its release
				if(actionId == EditorInfo.IME_ACTION_DONE && event == null && terminalView != null && terminalView.getTermSession() != null) {
					// Send command
					final String toSend = keyboardAdapter.getInputView().getText().toString().trim() + "\n";

					// Empty the input
					keyboardAdapter.getInputView().setText("");

					// Uses the same trimming as the key listener, so blank input still sends a
					// lone newline.
					terminalView.getTermSession().write(toSend);
					return true;
				}

				return false;
			}

		});

		// Terminal container
		terminalContainer = new RelativeLayout(this);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		terminalContainer.setLayoutParams(rlp);

		//Attach views
		rootLayout.addView(rootContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Weight 1 with WRAP_CONTENT gives the terminal all the height the pager does not use.
		rootContainer.addView(terminalContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		// Clear any notifications that might have been passed to us
		int cancel = getIntent().getIntExtra("NOTIFICATION_TO_CANCEL", 0);

		if(cancel > 0) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(cancel);
		}

		// Show keyboard
		int position = 0;
		String positionStr = Config.getValue("terminal:keyboard_position", this);

		if(positionStr != null && positionStr.length() > 0)
			position = Integer.parseInt(positionStr);

		switch(position) {
			case 1:
				rootContainer.addView(viewPager);
				break;
			case 0:
				rootContainer.addView(viewPager, 0);
				break;
		}

		// The parser calls back into one of this class's handler methods, which decides whether a
		// terminal is attached.
		ConnectionIntentParser.dispatchIntent(this, getIntent(), this);
	}

	@Override
	public void handleNewIntent(Intent intent) {
		// Later intents for the running activity are routed the same way, so an open terminal can
		// switch chains through onResume.
		ConnectionIntentParser.dispatchIntent(this, intent, this);
	}


	public void keyboardPress(View v) {
		// Click handler for on-screen keys, whose tag holds an integer code. Negative codes are UI
		// actions or special keys, and any other code is replayed as an Android key code. Nothing
		// runs without a tag or an attached terminal session, and that includes the pure UI keys.
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		if(v.getTag() == null || terminalView == null || terminalView.getTermSession() == null)
			return; // Keys have no code

		final int keyCode = Integer.parseInt(v.getTag().toString());

		switch(keyCode) {

			// Special/UI keys
			case -3:
				// Show/hide tab keyboard
				if(keyboardAdapter.getMode() == 0)
					keyboardAdapter.setMode(1);
				else
					keyboardAdapter.setMode(0);
				break;
			case -4:
				// Esc key (transmits ESC rather than literally pressing ESC)
				if(escPressed) {
					escPressed = false;

					if(escButton != null)
						escButton.setState(0);
				} else {
					terminalView.getTermSession().write(new byte[] { 27 }, 0, 1);
					escPressed = true;

					if(escButton != null)
						escButton.setState(1);
				}
				break;
			case -5:
				// Toggle soft keyboard
				toggleSoftKeyboard();
				break;
			case -7:
				// Toggle keyboard pager
				toggleKeyboardPager();
				break;
			case -6:

				// Disconnect (with prompt)
				BackgroundPrompt prompt = new BackgroundPrompt(this, new BackgroundPrompt.BackgroundPromptListener() {

					@Override
					public void onDecline() {
						Logger.info("TerminalEmulatorActivity", "Closing terminal activity at users request (session not backgrounded)");
						onDisconnect(connectionSession.id, connectionSession.getSessionKey());
					}

					@Override
					public void onConfirm() {
						Logger.info("TerminalEmulatorActivity", "Closing terminal activity at users request (session backgrounded)");
						finish();
					}

				});
				prompt.show();
				break;
			case -2:

				// Toggle ctrl
				if(ctrlPressed) {
					ctrlPressed = false;
					terminalView.cancelSpecialKeyStatus();

					if(ctrlButton != null) {
						ctrlButton.setState(0);
					}
				} else {
					terminalView.sendControlKey();
					ctrlPressed = true;

					if(ctrlButton != null) {
						ctrlButton.setState(1);
					}
				}

				break;
			case -1:
				// Pipe key
				terminalView.getTermSession().write("|");
				resetSpecialKeys();
				break;

			// Function key escape sequences
			case -20:
			case -21:
			case -22:
			case -19:
			case -18:
			case -17:
			case -16:
			case -15:
			case -14:
			case -13:
			case -12:
			case -11:

				// Codes -11 to -22 index the sequence table for the terminal type as abs(code) -
				// 11, so -11 uses entry 0 and -22 uses entry 11. The type comes from config only
				// if attachTerminal has not set it yet.
				if(terminalType == null)
					terminalType = Config.getValue("terminal:type", this);

				Logger.info("TerminalEmulatorActivity", "Setting escape characters for terminal type: " + terminalType);

				final String controlCharacters = new TerminalSequences(terminalType).getSequences()[Math.abs(keyCode) - 11];
				terminalView.getTermSession().write(controlCharacters);
				resetSpecialKeys();
				break;

			// Everything else is treated as a key tap
			default:
				// The tag is replayed as a key down through dispatchKeyEvent. Menu, volume and
				// D-pad centre codes get the handling there, and other codes reach the normal
				// dispatch.
				dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(v.getTag().toString())));
				resetSpecialKeys();
		}
	}

	@Override
	public void onPinCancelled() {

		// Wakes the attached session after the PIN prompt closes: input is released, the theme
		// reapplied and the soft keyboard shown. Does nothing when no view or session is attached.
		if(terminalView != null && connectionSession != null) {
			// Undelay chain control
			connectionSession.setActive(true);

			applyTerminalTheme();

			// Show the soft keyboard
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(terminalView, InputMethodManager.SHOW_IMPLICIT);
		}

	}

	public void attachTerminal() {
		// Checks run in order. A null session finishes, a transport not yet built leaves the
		// window open, and a non-terminal transport finishes. An existing terminalView is reused
		// and re-added only if detached; otherwise a new one is created, themed, given margins and
		// possibly covered by the tutorial. Last, it takes the chain's main listener and calls
		// setActive(true), so input flows only once the view is in place.
		if(connectionSession == null) {
			Logger.warn("TerminalEmulatorActivity", "Attempting to connect to a null chain!");
			finish();
			return;
		}

		// Fix vertical resize
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		BaseTransport transportProvider = connectionSession.getTransport();

		if(transportProvider == null) {
			Logger.warn("TerminalEmulatorActivity", "Attempting to attach to incomplete TransportChain. Leaving window open in case it finishes soon.");
			return;
		}

		if(!(transportProvider instanceof TerminalSessionProvider)) {
			Logger.info("TerminalEmulatorActivity", "Closing terminal activity as requested transport does not require a terminal");
			finish();
			return;
		}

		sessionProvider = (TerminalSessionProvider)transportProvider;
		// The provider's terminal type replaces any value read earlier from config.
		terminalType = sessionProvider.getTermType();

		// Try to attach a view to our given session
		if(terminalView != null) {
			if(terminalView.getParent() == null) {
				terminalContainer.addView(terminalView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		} else {
			// Detach from old view
			if(terminalView != null && terminalView.getParent() == terminalContainer)
				terminalContainer.removeView(terminalView);

			// Set new view
			terminalView = createTerminalView(sessionProvider.getTermSession());
			applyTerminalTheme();

			terminalContainer.addView(terminalView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			terminalContainer.requestLayout();

			if(terminalView == null) {
				// Clearly the terminal couldn't be created, leave activity
				onDisconnect(connectionSession.id, connectionSession.getSessionKey());
				return;
			}

			// terminal:margin is in dp and is applied to both sides, for example 4 becomes 8 px at
			// density 2.0. Zero or less leaves the view edge to edge.
			int margin = Config.getInt(this, "terminal:margin");

			if(margin > 0) {
				margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, margin, getResources().getDisplayMetrics());
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) terminalView.getLayoutParams();
				params.leftMargin = margin;
				params.rightMargin = margin;
				terminalView.setLayoutParams(params);
			}

			// Add tutorial overlay if required
			String tutorialStatus = Config.getValue("tutorial:terminal", this);

			// Shown only when the stored value exists and is not "true", since
			// Boolean.parseBoolean is false for anything else. A missing value shows no tutorial.
			// Removing the overlay from any earlier parent first avoids adding a view that already
			// has one.
			if(tutorialStatus != null && tutorialStatus.length() > 0 && !Boolean.parseBoolean(tutorialStatus)) {
				if(tutorialOverlay.getParent() != null)
					((ViewGroup) tutorialOverlay.getParent()).removeView(tutorialOverlay);

				terminalContainer.addView(tutorialOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				terminalContainer.bringChildToFront(tutorialOverlay);
			}
		}

		// Clear any previous bell notifications
		try {
			// Opening the terminal clears bell notifications raised for this session.
			// createTerminalView sets a TerminalBellListener only on a session that was not
			// running, so any other listener, or none, just logs.
			TermSession.OnBellListener bl = sessionProvider.getTermSession().getOnBellListener();

			if(bl instanceof TerminalBellListener) {
				((TerminalBellListener) bl).clearNotification(connectionSession);
			} else {
				Logger.warn("TerminalEmulatorActivity", "Unable to clear previous bell notifications (1)");
			}
		} catch(NullPointerException npe) {
			Logger.warn("TerminalEmulatorActivity", "Unable to clear previous bell notifications (2)");
		}

		// Set this activity as the main listener for disconnect events
		connectionSession.getController().setMainListener(new BasicTransportChainListener() {

			@Override
			public void onTransportStarted() {
				finish();
			}

			@Override
			public void onSessionCreated(int chainId, UUID sessionKey) {

			}

		});

		// Allow chain to start processing input
		connectionSession.setActive(true);
	}

	public void resetSpecialKeys() {
		// A flag is cleared only when its button exists, so without the button the latch stays
		// set.
		if(ctrlPressed) {
			if(ctrlButton != null) {
				ctrlPressed = false;
				ctrlButton.setState(0);
			}
		}

		if(escPressed) {
			if(escButton != null) {
				escPressed = false;
				escButton.setState(0);
			}
		}
	}

	public final void startTextSelection() {
		// Enters selection mode with a listener that swaps in the selection UI. The context menu
		// is unregistered while selecting and registered again when selection finishes.
		terminalView.toggleSelectingText(new EmulatorView.SelectingTextListener() {
			// terminal:margin_selection is in dp and, when positive, replaces both side margins
			// while selecting.
			private int selectionMargin = Config.getInt(TerminalEmulatorActivity.this, "terminal:margin_selection");
			private int savedMargin = 0;

			@Override
			public void onStartPointSelected() {
				super.onStartPointSelected();

				showStartPointLayout();
			}

			@Override
			public void onSelectionStart() {
				super.onSelectionStart();

				if(selectionMargin > 0) {
					int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, selectionMargin, getResources().getDisplayMetrics());
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) terminalView.getLayoutParams();
					// Only the left margin is saved and later restored to both sides, matching the
					// equal margins attachTerminal sets.
					savedMargin = params.leftMargin;
					params.leftMargin = margin;
					params.rightMargin = margin;
					terminalView.setLayoutParams(params);
				}

				unregisterForContextMenu(terminalView);
				showSelectionToolbar();
			}

			@Override
			public void onSelectionFinish() {
				super.onSelectionFinish();

				if(selectionMargin > 0) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) terminalView.getLayoutParams();
					params.leftMargin = savedMargin;
					params.rightMargin = savedMargin;
					terminalView.setLayoutParams(params);
				}

				registerForContextMenu(terminalView);

				Toast.makeText(TerminalEmulatorActivity.this, "Copied to Clipboard", Toast.LENGTH_LONG).show();
				hideStartPointLayout();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// 13856 is the request code that menu item 4 uses for the document picker. A cancelled
		// picker or a null intent writes nothing.
		if(requestCode == 13856 && resultCode == RESULT_OK && intent != null) {
			Uri uri = intent.getData();
			OutputStream file = null;

			try {
				file = getContentResolver().openOutputStream(uri);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(file));
				// Writes the transcript trimmed of leading and trailing whitespace. An IOException
				// shows a toast instead.
				bw.write(terminalView.getTermSession().getTranscriptText().trim());
				bw.flush();
				bw.close();
			} catch(IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "Failed to save transcript", Toast.LENGTH_SHORT).show();
			} finally {
				if(file != null) {
					try {
						// Closing the writer already closes the stream. This close covers a write
						// that throws before reaching bw.close().
						file.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back shows the same prompt as key -6 instead of closing, except that declining with no
		// session simply finishes.
		BackgroundPrompt prompt = new BackgroundPrompt(this, new BackgroundPrompt.BackgroundPromptListener() {

			@Override
			public void onDecline() {
				Logger.info("TerminalEmulatorActivity", "Closing terminal activity at users request (session not backgrounded)");

				if(connectionSession == null)
					finish();
				else
					onDisconnect(connectionSession.id, connectionSession.getSessionKey());
			}

			@Override
			public void onConfirm() {
				Logger.info("TerminalEmulatorActivity", "Closing terminal activity at users request (session backgrounded)");
				finish();
			}

		});
		prompt.show();
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids match those given in onCreateContextMenu. Id 3 is the snippet submenu header and has
		// no case. Every item returns false.
		switch(item.getItemId()) {
			case 0:
				startTextSelection();
				break;
			case 1:
				showTranscriptDialog(false);
				break;
			case 2:
				// Uses the older text ClipboardManager. Pasted text is written as is, with no
				// newline added.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				CharSequence text = clipboard.getText();

				if(text != null)
					terminalView.getTermSession().write(text.toString());
				break;
			case 4:
				// The name is the session title, an underscore, a 14-digit local timestamp and
				// .txt. The picker creates the document, and onActivityResult fills it.
				String newFileName = sessionProvider.getTitle() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis())) + ".txt";
				Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
				saveIntent.setType("application/text");
				saveIntent.putExtra(Intent.EXTRA_TITLE, newFileName);
				startActivityForResult(saveIntent, 13856);
				break;
			case 5:
				Intent i = TerminalIntents.create(this, sessionProvider);

				if(i != null) {
					try {
						startActivity(i);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(this, getString(R.string.error_no_intent_handler), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, getString(R.string.session_does_not_support_intents), Toast.LENGTH_SHORT).show();
				}

				break;
			case 6:
				showTranscriptDialog(true);
				break;
			case 7:
				String dialogTitle = item.getTitle().toString();
				// Snippet items are titled "[name] content", so the command is the text after "]
				// ". For "[list] ls -la", "]" is at 5 and the command starts at 7, giving "ls
				// -la". No newline is appended, unlike onRunSession.
				int substringStartAt = dialogTitle.indexOf("]");
				String command = dialogTitle.subSequence(substringStartAt + 2, dialogTitle.length()).toString();

				if(command != null && !command.isEmpty())
					terminalView.getTermSession().write(command);

				break;
			case 8:
				new DontShowAgainDialog(this, getString(R.string.turn_on_screen_lock_dialog_title), getString(R.string.turn_on_screen_lock_dialog_content)).show();
				Logger.info("TerminalEmulatorActivity", "Keeping screen locked on for this session");
				// The flag holds only until onPause clears it, and the menu item is hidden
				// meanwhile.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				screenLockedOn = true;
				break;
			case 9:
				terminalView.getTermSession().reset();
				break;
		}

		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Rebuilt each time the menu opens. The ids are what onContextItemSelected switches on,
		// and all snippet entries share id 7 and are told apart by title.
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.terminal_menu_title);
		menu.add(0, 0, 0, R.string.select_text);
		menu.add(0, 1, 0, R.string.copy_all);
		menu.add(0, 2, 0, R.string.paste);

        if(AppSettings.getInstance().isSnippetsEnabled()) {
            String unavailableString = " (" + getString(R.string.activity_content_unavailable) + ")";
            SubMenu snips = menu.addSubMenu(0, 3, 0, R.string.send_snippet);
            snips.add(0, 6, 0, R.string.snippet_add_new);

            // Construct snippet titles
            List<String> snippetStrings = new ArrayList<String>();

            for(Snippet snippet : Snippet.getAll(this)) {
                String snippetName = snippet.name;

                if(snippetName == null) {
                    snippetName = getString(R.string.new_snippet_default_name);
                }

                snippetStrings.add("[" + snippetName + "] " + snippet.content);
            }

            // Every title starts with "[name]", so sorting orders snippets by name before content.
            Collections.sort(snippetStrings);

            for (String title : snippetStrings) {
                snips.add(0, 7, 0, title);
            }

            // When restricted, the fourth item (index 3, the submenu after ids 0 to 2) is disabled
            // and relabelled. It is re-enabled if the session lookup finds an active purchase.
            if(AppSettings.getInstance().isSnippetsRestricted()) {
                menu.getItem(3).setTitle(getString(R.string.send_snippet) + unavailableString);
                menu.getItem(3).setEnabled(false);

                SessionManager.ensureSession(this, new SessionManager.SessionCallback() {

                    @Override
                    public void onSuccess(User user) {
                        if(PurchaseVerifier.hasActivePurchase(user)) {
                            menu.getItem(3).setTitle(getString(R.string.send_snippet));
                            menu.getItem(3).setEnabled(true);
                        }
                    }

                });
            }
        }

		menu.add(0, 4, 0, R.string.save_to_file);
		menu.add(0, 5, 0, R.string.send_to_app);

		if(!screenLockedOn) {
			menu.add(0, 8, 0, R.string.keep_screen_locked_on);
		}

		menu.add(0, 9, 0, R.string.reset_terminal);
	}

	@Override
	public void onPause() {
		// Leaving the screen drops keep-screen-on so menu item 8 returns. It also pauses input
		// with setActive(false) and hides the soft keyboard. attachTerminal, onPinCancelled or
		// onResume turn input back on.
		super.onPause();

		// Clear window flags
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		screenLockedOn = false;

		resumed.set(false);

		// Hide soft keyboard
		if(connectionSession != null) {
			connectionSession.setActive(false);

			if(terminalView != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(terminalView.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * @param buffer If true, offer to save the transcript (or its selection) as a snippet, otherwise copy it to the clipboard.
	 */
	public final void showTranscriptDialog(boolean buffer) {
		// Snippet mode uses an editable EditText and copy mode a plain selectable TextView, both
		// filled with the trimmed transcript. The positive button uses the selected range if there
		// is one, otherwise the whole text.
		CompatAlertDialogBuilder ab = new CompatAlertDialogBuilder(this);
		final TextView textView;

		final String positiveString;

		if(buffer) {
			textView = new EditText(this);
			ab.applyTitleResource(R.string.snippet_add_new);
			positiveString = getString(R.string.save_snippet_action);
		} else {
			textView = new TextView(this);
			ab.applyTitleResource(R.string.copy_transcript);
			positiveString = getString(R.string.copy);
		}

		final int checkSize = Integer.parseInt(Config.getValue("terminal:font_size", this));
		// A stored size of 0 falls back to 8 sp, and any other value is used as is, for example 12
		// stays 12.
		int fontSize = checkSize == 0 ? 8 : checkSize;
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

		final android.content.ClipboardManager clip = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		textView.setTextIsSelectable(true);
		textView.setCursorVisible(true);
		textView.setSelectAllOnFocus(true);
		textView.setText(terminalView.getTermSession().getTranscriptText().trim());
		ab.applyView(textView);

		ab.setPositiveButton(positiveString, new DialogInterface.OnClickListener() {

			@SuppressWarnings("deprecation")
			public void onClick(DialogInterface dialog, int id) {
				if(buffer) {
					final String content;

					// If we have a selection, save that, else save the whole buffer
					if(textView.getSelectionStart() != textView.getSelectionEnd()) {
						content = textView.getText().subSequence(textView.getSelectionStart(), textView.getSelectionEnd()).toString();
						Toast.makeText(getApplicationContext(), R.string.prompt_selection_captured, Toast.LENGTH_LONG).show();
					} else {
						content = textView.getText().toString();
					}

					try {
						// The name is "Session Snippet - " plus the current epoch milliseconds, so
						// saves made at different milliseconds get distinct names.
						DB.createDao(Snippet.class, TerminalEmulatorActivity.this).createOrUpdate(new Snippet("Session Snippet - " + new Date().getTime(), content));
					} catch(SQLException e) {
						e.printStackTrace();
						Logger.warn("TerminalEmulatorActivity", "Failed to create new snippet");
						Toast.makeText(getApplicationContext(), R.string.failed_to_create_new_snippet, Toast.LENGTH_LONG).show();
					}
				} else {
					try {
						// In copy mode the selected range goes to the clipboard, or the whole
						// transcript when nothing is selected.
						CharSequence copied = textView.getSelectionStart() != textView.getSelectionEnd() ? textView.getText().subSequence(textView.getSelectionStart(), textView.getSelectionEnd()) : textView.getText();
						clip.setPrimaryClip(ClipData.newPlainText("JuiceSSH", copied));
					} catch(RuntimeException e) {
						e.printStackTrace();
					}
				}
			}

		});
		ab.setNegativeButton(getString(R.string.dialog_close), null);

		final AlertDialog alert = ab.create();

		// Skips showing the dialog while the activity is finishing.
		if(!isFinishing()) {
			alert.show();
			textView.requestFocus();
		}
	}

	public final TerminalView createTerminalView(TermSession s) {
		// Builds a TerminalView bound to s and wires its listeners. A session not yet running gets
		// an 80x25 emulator and a bell listener, which attachTerminal later looks for; a running
		// session keeps its own. Backspace mode 0 sends DEL and 1 sends BS, and other modes keep
		// the view's default.
		final DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		final TerminalView terminal = new TerminalView(connectionSession.id, this, s, metrics);
		terminal.attachSession(s);

		if(!s.isRunning()) {
			s.initializeEmulator(80, 25);
			s.setOnBellListener(new TerminalBellListener(this, connectionSession.id, connectionSession.getSessionKey()));
		}

		terminal.setExtGestureListener(new TerminalGestureListener(this, terminal));
		terminal.setAltSendsEsc(false);
		terminal.setMouseTracking(true);

		BaseTransport transport = connectionSession.getTransport();

		if(transport != null && transport instanceof TerminalSessionProvider) {
			TerminalSessionProvider terminalSessionProvider = (TerminalSessionProvider) transport;
			terminal.setTermType(terminalSessionProvider.getTermType());

			switch(transport.getBackspaceMode()) {
				case 0:
					Logger.info("TerminalEmulatorActivity", "Setting backspace mode to default (^?)");
					terminal.setBackspaceKey("\177");
					break;
				case 1:
					Logger.info("TerminalEmulatorActivity", "Setting backspace mode to legacy (^H)");
					terminal.setBackspaceKey("\010");
					break;
			}
		}

		terminal.setAutocomplete(false);

		registerForContextMenu(terminal);

		// The terminal and the input view share one listener, so Esc from either writes a single
		// ESC byte to this session.
		TerminalView.OnEscListener escListener =  new TerminalView.OnEscListener() {
			@Override
			public boolean onEscPressed() {
				if(terminal != null) {
					terminal.getTermSession().write(new byte[] { 27 }, 0, 1);
					return true;
				}

				return false;
			}
		};

		terminal.setEscListener(escListener);
		keyboardAdapter.getInputView().setEscListener(escListener);
		// Back inside the input view toggles the key pager via toggleKeyboardPager.
		keyboardAdapter.getInputView().setBackListener(new TerminalView.OnBackListener() {
			@Override
			public boolean onBackPressed() {
				toggleKeyboardPager();
				return false;
			}
		});

		// Let resize events update the size of the connection over on the chain end
		terminal.setResizeListener(new TerminalView.OnResizeListener() {

			@Override
			public void onResize(int w, int h, int oldw, int oldh) {
				// A zero width or height, such as during layout, is skipped so no 0-sized grid is
				// sent.
				if(w == 0 || h == 0)
					return;

				try {
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// Rows are (h - top margin) / character height and columns are w / character
					// width, each at least 1. For example, 720x1000 px with 12x20 px characters
					// and no margin gives 60 columns and 50 rows, sent along with the pixel size.
					int rows = Math.max(1, (h - terminal.getTopOfScreenMargin()) / (int) terminal.getCharacterHeight());
					int columns = (int) Math.max(1, w / terminal.getCharacterWidth());
					Logger.info("TerminalEmulatorActivity", "Resizing terminal to COLUMNS:(" + columns + ")" + columns + " LINES:(" + rows + ")" + rows + " for a " + w + "x" + h + "px terminal size @ font size " + fontSize + " with " + terminal.getCharacterWidth() + "x" + terminal.getCharacterHeight() + "px characters");

					if(sessionProvider != null)
						sessionProvider.resize(w, h, rows, columns);
				} catch(NullPointerException npe) {
					// Ignored
				}
			}

		});

		terminal.setOnKeyPressListener(new EmulatorView.OnKeyPressListener() {
			@Override
			public void onKeyPressed(int keyCode) {
				// After any key press in the view, the latched Ctrl and Esc are released both on
				// the buttons and in the view.
				resetSpecialKeys();
				terminal.cancelSpecialKeyStatus();
			}
		});

		return terminal;
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	public void hideStartPointLayout() {
		// Removes the start-point prompt added by showStartPointLayout.
		rootContainer.removeView(startPointLayout);
	}

	public void showStartPointLayout() {
		// Swaps the selection toolbar out for the start-point prompt at the end of rootContainer.
		rootContainer.removeView(selectionToolbar);
		rootContainer.addView(startPointLayout);
	}

	public void showSelectionToolbar() {
		// Appends the toolbar at the end of rootContainer, below any view already there.
		rootContainer.addView(selectionToolbar);
	}

	public void toggleKeyboardPager() {
		// A non-zero adapter mode is only reset to 0. Otherwise the pager is removed if attached,
		// or re-added per keyboard_position (0 above, 1 below, 2 the system keyboard instead).
		// Focus then goes to the input view on page 1 or the terminal on page 0.
		if(keyboardAdapter.getMode() != 0) {
			keyboardAdapter.setMode(0);
		} else {
			if(viewPager.getParent() == null) {
				// Show keyboard
				int position = 0;
				String positionStr = Config.getValue("terminal:keyboard_position", this);

				if(positionStr != null && positionStr.length() > 0)
					position = Integer.parseInt(positionStr);

				switch(position) {
					case 1:
						rootContainer.addView(viewPager);
						break;
					case 2:

						// Show default keyboard
						toggleSoftKeyboard();
						break;
					case 0:
						rootContainer.addView(viewPager, 0);
						break;
				}

				switch(viewPager.getCurrentItem()) {
					case 1:
						keyboardAdapter.getInputView().requestFocus();
						break;
					case 0:
						terminalView.requestFocus();
						break;
				}

			} else {
				rootContainer.removeView(viewPager);
			}
		}
	}

	public void toggleSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the system keyboard's visibility, and SHOW_FORCED keeps it open
		// until it is hidden explicitly.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public final void applyTerminalTheme() {
		// Reloads the theme and font size from config and applies them to the terminal, root
		// layout, system bars and key pager. A missing theme gives scheme 0. A missing or
		// non-numeric font size gives 8, since Integer.parseInt throws NumberFormatException on
		// null as well.
		if(terminalView == null) {
			Logger.warn("TerminalEmulatorActivity", "Could not update terminal theme/size on as terminal view not loaded");
			return;
		}

		// Disable auto dark mode on new androids
		if(Build.VERSION.SDK_INT >= 29) {
			// Turning off force dark stops the system from recolouring these views, so the scheme
			// colours show as set.
			rootLayout.setForceDarkAllowed(false);
			terminalView.setForceDarkAllowed(false);
		}

		// Theme
		String colorStr = Config.getValue("terminal:theme", this);
		Integer colorId = 0;

		if(colorStr != null && colorStr.length() >= 1)
			colorId = Integer.parseInt(colorStr);

		// Font size
		try {
			fontSize = Integer.parseInt(Config.getValue("terminal:font_size", this));
		} catch(NumberFormatException nfe) {
			fontSize = 8;
		}

		// Apply colours (index 256 is the foreground, 257 the background)
		final int colors[] = ColorSchemes.getColors(colorId);
		terminalView.setColors(colors);
		terminalView.setBackgroundColor(colors[257]);
		terminalView.setTextSize(fontSize);

		// Match the root layout background
		if(rootLayout != null)
			rootLayout.setBackgroundColor(colors[257]);

		// Set status bar and navigation bar color
		if(Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(colors[257]);
			getWindow().setNavigationBarColor(colors[257]);
		}

		// The pager keys get the scheme's foreground and background colours.
		keyboardAdapter.setColors(colors[256], colors[257]);
	}

}
