package com.velbetor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import com.nordanix.plugins.velbetor.DeepLinkLauncher;
import com.velbetor.IntegrityVerifier.VerificationResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Game-level services for the bridges: integrity and signature checks reported as events, launch
 * and relaunch, zip listing, broadcasts and the restore flag.
 */
public class GameHost {

	/**
	 * Every event intent built here carries this action.
	 */
	private static final String EVENT_ACTION = "com.nordanix.plugins.astats.LOG_EVENT";

	final XLogger logger = XLoggerFactory.getXLogger(getClass());
	final Context context;
	final Runnable exitRunnable;
	final Broadcaster broadcaster;
	private final Map<String, String> properties;

	// set by BackupRestoreObserver when a restore finished well
	volatile boolean dataRestored;
	/**
	 * Null until the first verifyIntegrity call; read and set only while holding this.
	 */
	private Observable<VerificationResult> verification;

	/**
	 * One finished integrity check and how long it took.
	 */
	public static class CheckResult {
		public final VerificationResult result;
		public final long durationMillis;

		public CheckResult(VerificationResult result, long durationMillis) {
			this.result = result;
			this.durationMillis = durationMillis;
		}
	}

	/**
	 * The application context, so the host outlives any activity that builds it.
	 */
	public GameHost(Context context, UiController ui, Runnable exitApp, Map<String, String> properties, Broadcaster broadcaster) {
		this.context = context.getApplicationContext();
		this.exitRunnable = exitApp;
		this.properties = properties;
		this.broadcaster = broadcaster;
	}

	/**
	 * The event intent: callers add "st3", "n" and "data".
	 */
	static Intent createIntent() {
		// st1 and st2 are the same for every event sent from here.
		return new Intent(EVENT_ACTION).putExtra("st1", "android").putExtra("st2", "javatools");
	}

	/**
	 * Keeps letters, digits and '_'; every other character becomes '_'.
	 */
	static String sanitizeName(String name) {
		// e.g. "a-b c" gives "a_b_c"; every non-ASCII character becomes '_' too.
		return ObjectUtils.toStringOrEmpty(name).replaceAll("[^A-Za-z0-9_]", "_");
	}

	public Map<String, String> getProperties() {
		// The map as held, not a copy.
		return properties;
	}

	/**
	 * Starts the integrity check on a background thread the first time; every caller gets the
	 * same result stream.
	 */
	public synchronized Observable<VerificationResult> verifyIntegrity() {
		if (verification == null) {
			// Timed from the first call, so the duration includes waiting for an io thread.
			final long startNanos = System.nanoTime();
			// defer runs IntegrityVerifier.verify only when subscribed, and subscribeOn moves it
			// onto the io scheduler.
			Observable<CheckResult> checks = Observable.defer(new Func0<Observable<VerificationResult>>() {
				@Override
				public Observable<VerificationResult> call() {
					return IntegrityVerifier.verify(context, properties);
				}
			}).subscribeOn(Schedulers.io()).map(new DurationMapper(this, startNanos)).cache();
			// This subscription starts the check at once and reports its outcome; cache() lets
			// later subscribers share this one run, errors included, instead of verifying again.
			checks.subscribe(new IntegrityResultHandler(this), new ErrorReportHandler(this));
			// Callers see only the result; the duration goes to the handlers.
			verification = checks.map(new Func1<CheckResult, VerificationResult>() {
				@Override
				public VerificationResult call(CheckResult checkResult) {
					return checkResult.result;
				}
			});
		}
		return verification;
	}

	/**
	 * Reports the MD5 of each certificate this app is signed with as a CHECK event named
	 * "signature"; a failure is reported as a BUG event.
	 */
	public void verifySignature() {
		// Its own thread keeps the package lookup and hashing off the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Signature[] signatures = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
					Bundle bundle = new Bundle();
					// Keys follow signature order: md5-signature-0, md5-signature-1, and so on.
					for (int i = 0; i < signatures.length; i++) {
						bundle.putString("md5-signature-" + i,
								FileChecksums.computeMd5(new ByteArrayInputStream(signatures[i].toByteArray())));
					}
					broadcaster.broadcast(createIntent().putExtra("st3", "CHECK").putExtra("n", "signature").putExtra("data", bundle));
				} catch (Exception e) {
					// Any failure is reported, not thrown, since nothing on this thread would
					// catch it.
					new ErrorReportHandler(GameHost.this).reportError(e);
				}
			}
		}).start();
	}

	public String consumeLaunchUriString() {
		return DeepLinkLauncher.takePendingUrl();
	}

	public boolean isDataRestored() {
		return dataRestored;
	}

	public boolean launchGame(String packageName, String activityName) {
		// NEW_TASK is required because the start comes from the application context, not an
		// activity.
		Intent intent = new Intent().setClassName(packageName, activityName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			logger.warn("Can not launch {}/{}", packageName, activityName);
			return false;
		}
	}

	/**
	 * Names of the zip's file entries; an unreadable zip gives an empty list.
	 */
	public List<String> listFilesInZip(File file) {
		// Names are as stored in the zip, directory path included.
		List<String> names = new ArrayList<>();
		try {
			ZipFile zip = new ZipFile(file);
			try {
				for (ZipEntry entry : Collections.list(zip.entries())) {
					if (!entry.isDirectory()) {
						names.add(entry.getName());
					}
				}
			} finally {
				// Closed in finally so a failing iteration does not leave the file open.
				zip.close();
			}
		} catch (IOException e) {
			// A missing or corrupt file is logged and gives an empty list, not an exception.
			logger.warn("Can not read zip " + file, e);
		}
		return names;
	}

	public void relaunchGame() {
		// Half a second by default.
		relaunchGame(500);
	}

	public void relaunchGame(int delayMillis) {
		ObjectUtils.checkAndPost(new RestartAppRunnable(this, delayMillis));
	}

	public void sendBroadcast(String action, String data) {
		// The payload goes under "data", as on event intents.
		broadcaster.broadcast(new Intent(action).putExtra("data", data));
	}
}
