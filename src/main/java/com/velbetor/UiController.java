/*
 * Shows progress spinners, alert dialogs and toasts over the platform's current activity, and
 * reads string and string-array resources by name. UI work is wrapped in runnables handed to
 * ObjectUtils.checkAndPost. The progressBar reference stops a second spinner from being added
 * while one is registered, and hideProgress clears it. The exit prompt wraps the caller's callback
 * so that the positive button runs the exit runnable instead.
 */
package com.velbetor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UiController {

	final XLogger logger = XLoggerFactory.getXLogger(getClass());

	final PlatformEnvironment platform;
	final int width;
	final int height;
	final Context context;
	/**
	 * Run when the user confirms the exit prompt.
	 */
	final Runnable onExit;

	// the progress bar currently shown, or null
	final AtomicReference<ProgressBar> progressBar;

	public UiController(PlatformEnvironment platform, Runnable exitApp, int screenWidth, int screenHeight) {
		this.platform = platform;
		context = this.platform.getActivity().getApplicationContext();
		onExit = exitApp;
		width = screenWidth;
		height = screenHeight;
		progressBar = new AtomicReference<>();
	}

	@SuppressLint("InlinedApi")
	private static Context createThemedContext(Activity activity) {
		int theme;
		// Below Honeycomb the activity itself is used, since Holo themes only exist from that
		// level on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			theme = android.R.style.Theme_Holo_Dialog_NoActionBar;
		} else {
			return activity;
		}
		return new ContextThemeWrapper(activity, theme);
	}

	public String getStringResource(String name, String[] args) {
		String data = null;
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		// getIdentifier returns 0 when no string of that name exists, and then null is returned;
		// args fill format placeholders in the found string.
		int configId = res.getIdentifier(name, "string", packageName);
		if (configId != 0) {
			data = res.getString(configId, (Object[]) args);
		}
		return data;
	}

	public void hideProgress() {
		logger.entry();
		ObjectUtils.checkAndPost(new Runnable() {
			@Override
			public void run() {
				// getAndSet clears the reference first, so a second hide finds null and does
				// nothing, and a later showProgress can register a new bar.
				ProgressBar view = progressBar.getAndSet(null);
				//noinspection ConstantConditions
				if (view != null) {
					ViewGroup parent = (ViewGroup) view.getParent();
					if (parent != null) {
						parent.removeView(view);
						// the screen-sized layout that showProgress added goes too
						if (parent.getParent() != null) {
							((ViewGroup) parent.getParent()).removeView(parent);
						}
					}
				}
			}
		});
	}

	public void showProgress(final int gravity) {
		logger.entry(gravity);

		ObjectUtils.checkAndPost(new Runnable() {
			@Override
			public void run() {
				ProgressBar view = new ProgressBar(context);
				// don't show if already showing progress.
				if (progressBar.compareAndSet(null, view)) {
					view.setIndeterminate(true);
					LinearLayout layout = new LinearLayout(context);
					layout.setGravity(gravity);
					layout.addView(view);

					// The wrapping layout takes the screen size given to the constructor, and
					// gravity places the spinner within it.
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);

					platform.getActivity().getWindow().addContentView(layout, params);
				}
			}
		});
	}

	public void showNotificationPrompt(ResultCallback listener) {
		logger.entry(listener);

		// With empty args the strings are read without format arguments; a missing resource gives
		// null, and showAlert then leaves that button out.
		String[] args = new String[0];
		String title = getStringResource("notification_prompt_title", args);
		String message = getStringResource("notification_prompt_message", args);
		String positiveButtonText = getStringResource("notification_prompt_button_yes", args);
		String negativeButtonText = getStringResource("notification_prompt_button_no", args);
		showAlert(listener, title, message, positiveButtonText, negativeButtonText, null);
	}

	public void showAlert(final ResultCallback listener, final String title, final String message, final String positiveButtonText, final String negativeButtonText,
						  final String neutralButtonText) {
		logger.entry(listener, title, message, positiveButtonText, negativeButtonText, neutralButtonText);

		ObjectUtils.checkAndPost(new Runnable() {
			@Override
			public void run() {
				final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						logger.debug("onAlertDismissed : {}", i);

						// The listener gets the button id the dialog reports, for example
						// DialogInterface.BUTTON_POSITIVE, which is -1.
						listener.onResult(i);
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						logger.debug("onAlertDismissed : {}", DialogInterface.BUTTON_NEGATIVE);

						// A cancel is reported as the negative button, so callers see the same
						// result as when that button is pressed.
						listener.onResult(DialogInterface.BUTTON_NEGATIVE);
					}
				};
				Activity activity = platform.getActivity();
				AlertDialog.Builder builder = new AlertDialog.Builder(createThemedContext(activity));
				AlertDialog dlg = builder.create();
				dlg.setTitle(title);
				dlg.setMessage(message);
				dlg.setOnCancelListener(cancelListener);

				// Buttons with null or empty text are left out, so a dialog can end up with no
				// buttons and be dismissed only by cancelling.
				if (!TextUtils.isEmpty(positiveButtonText)) {
					dlg.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, buttonListener);
				}
				if (!TextUtils.isEmpty(negativeButtonText)) {
					dlg.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, buttonListener);
				}
				if (!TextUtils.isEmpty(neutralButtonText)) {
					dlg.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonText, buttonListener);
				}
				dlg.show();
			}
		});
	}

	public void showToast(final String message) {
		logger.entry(message);

		ObjectUtils.checkAndPost(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void showExitPrompt(final ResultCallback listener) {
		logger.entry(listener);

		final ResultCallback callback = new ResultCallback() {
			@Override
			public void onResult(int result) {
				// Positive runs the exit runnable and the caller's listener is not told; any other
				// result, including a cancel, goes to the listener.
				if (result == DialogInterface.BUTTON_POSITIVE) {
					onExit.run();
				} else {
					listener.onResult(result);
				}
			}
		};
		String[] args = new String[0];
		String title = getStringResource("exit_prompt_title", args);
		String message = getStringResource("exit_prompt_message", args);
		String positiveButtonText = getStringResource("exit_prompt_button_exit", args);
		String negativeButtonText = getStringResource("exit_prompt_button_cancel", args);
		showAlert(callback, title, message, positiveButtonText, negativeButtonText, null);
	}

	public String[] getStringArrayResource(String name, String[] args) {
		String[] data;
		String packageName = context.getPackageName();
		Resources res = context.getResources();
		int id = res.getIdentifier(name, "array", packageName);
		// An unknown array name yields an empty array rather than null.
		if (id == 0) {
			data = new String[0];
		} else {
			data = res.getStringArray(id);
			if (args != null && args.length > 0) {
				int length = data.length;
				for (int index = 0; index < length; index++) {
					// Each element is used as a format string with the same args, so "Level %s"
					// with args {"3"} becomes "Level 3". The array from getStringArray is
					// overwritten in place.
					data[index] = String.format(data[index], (Object[]) args);
				}
			}
		}
		return data;
	}
}
