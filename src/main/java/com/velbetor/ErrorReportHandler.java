/*
 * Turns an error into a "BUG" intent and hands it to the host's broadcaster. The intent carries
 * the sanitized exception class name and a bundle holding the message and the stack trace.
 */
package com.velbetor;

import android.content.Intent;
import android.os.Bundle;

import rx.functions.Action1;

class ErrorReportHandler implements Action1<Throwable> {

	final GameHost reporter;

	ErrorReportHandler(GameHost reporter) {
		this.reporter = reporter;
	}

	public void reportError(Throwable e) {
		Bundle bundle = new Bundle();
		bundle.putString("m", e.getMessage());
		bundle.putString("s", ObjectUtils.stackTraceToString(e));

		Intent intent = GameHost.createIntent()
				.putExtra("st3", "BUG")
				.putExtra("n", GameHost.sanitizeName(e.getClass().getSimpleName()))
				.putExtra("data", bundle);

		reporter.broadcaster.broadcast(intent);
	}

	@Override
	public void call(Throwable error) {
		reportError(error);
	}
}
