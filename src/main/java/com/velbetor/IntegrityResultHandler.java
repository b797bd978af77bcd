/*
 * Turns one check result into broadcasts. First a single CHECK intent carries whole-file MD5s by
 * type plus the duration. Next comes one FAILED intent per recorded error. Last, one CORRUPTED
 * intent goes out for each type whose MD5 or per-entry CRCs differ. Entries with a null entryName
 * describe a whole file, and named entries describe members inside it.
 */
package com.velbetor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import rx.functions.Action1;

class IntegrityResultHandler implements Action1<GameHost.CheckResult> {

	final GameHost reporter;

	IntegrityResultHandler(GameHost reporter) {
		this.reporter = reporter;
	}

	public void handleResult(GameHost.CheckResult checkResult) {
		IntegrityVerifier.VerificationResult result = checkResult.result;

		Bundle bundle = new Bundle();
		// gather the file MD5's in a bundle
		for (IntegrityVerifier.FileEntry fileEntry : result.entries) {
			// Only whole-file MD5 entries that have both a digest and a type are reported; a later
			// entry of the same type overwrites the earlier key.
			if (TextUtils.equals(fileEntry.algorithm, "md5") && !TextUtils.isEmpty(fileEntry.md5) && !TextUtils.isEmpty(fileEntry.type)) {
				if (fileEntry.entryName == null) {
					bundle.putString("md5-" + fileEntry.type, fileEntry.md5);
				}
			}
		}
		// also the duration of the checks in millis
		bundle.putLong("duration", checkResult.durationMillis);

		// send the CHECK event
		Intent intent = GameHost.createIntent()
				.putExtra("st3", "CHECK")
				.putExtra("data", bundle);

		reporter.broadcaster.broadcast(intent);

		// send out errors first.
		for (Throwable e : result.errors) {
			Bundle exData = new Bundle();
			exData.putString("m", e.getMessage());
			exData.putString("s", ObjectUtils.stackTraceToString(e));

			intent = GameHost.createIntent()
					.putExtra("st3", "FAILED")
					.putExtra("n", GameHost.sanitizeName(e.getClass().getSimpleName()))
					.putExtra("data", exData);

			reporter.broadcaster.broadcast(intent);
		}

		// A set, so each type is checked once however many entries share it; the HashSet gives no
		// fixed order for the CORRUPTED broadcasts.
		Collection<String> types = new HashSet<>();
		for (IntegrityVerifier.FileEntry fileEntry : result.entries) {
			if (!TextUtils.isEmpty(fileEntry.type)) {
				types.add(fileEntry.type);
			}
		}

		// send file diff events.
		for (String type : types) {
			Map<String, String> crcMap = new ArrayMap<>();
			String expectedMd5 = null;
			String actualMd5 = null;
			for (IntegrityVerifier.FileEntry fileEntry : result.entries) {
				if (TextUtils.equals(type, fileEntry.type)) {
					if (TextUtils.equals("md5", fileEntry.algorithm)) {
						if (fileEntry.entryName == null) {
							// the expected md5 sits in the crc slot (IntegrityVerifier.compareEntries)
							expectedMd5 = fileEntry.crc;
							actualMd5 = ObjectUtils.toStringOrEmpty(fileEntry.md5);
							continue;
						}
					}
					if (TextUtils.equals("crc", fileEntry.algorithm)) {
						if (!TextUtils.isEmpty(fileEntry.entryName)) {
							// A named CRC entry counts as a mismatch when its crc slot is set and
							// differs from its md5 slot; the md5 slot value is what gets reported.
							if (fileEntry.crc != null && !TextUtils.equals(fileEntry.crc, fileEntry.md5)) {
								crcMap.put(fileEntry.entryName, fileEntry.md5);
							}
						}
					}
				}
			}

			// && binds tighter than ||, so this fires on a whole-file MD5 mismatch or on any CRC
			// mismatch. For example, expected "a" with actual "" triggers it, while a null
			// expected with an empty crcMap does not.
			if (expectedMd5 != null && !TextUtils.equals(expectedMd5, actualMd5) || !crcMap.isEmpty()) {
				Bundle corruptData = new Bundle();
				corruptData.putString("md5-actual", actualMd5);
				corruptData.putString("md5-expected", expectedMd5);
				for (Map.Entry<String, String> entry : crcMap.entrySet()) {
					// Only the file name of each entry path is kept, so same-named entries in
					// different folders share one key and the later one wins.
					corruptData.putString("crc/" + new File(entry.getKey()).getName(), entry.getValue());
				}
				intent = GameHost.createIntent()
						.putExtra("st3", "CORRUPTED")
						.putExtra("n", GameHost.sanitizeName(type))
						.putExtra("data", corruptData);

				reporter.broadcaster.broadcast(intent);
			}
		}
	}

	@Override
	public void call(GameHost.CheckResult checkResult) {
		handleResult(checkResult);
	}
}
