/*
 * Maps a verification result to a CheckResult that carries how long the check took, measured from
 * a System.nanoTime start given by whoever builds the mapper.
 */
package com.velbetor;

import rx.functions.Func1;

class DurationMapper implements Func1<IntegrityVerifier.VerificationResult, GameHost.CheckResult> {

	final GameHost reporter;
	final long startNanos;

	DurationMapper(GameHost reporter, long startNanos) {
		this.reporter = reporter;
		this.startNanos = startNanos;
	}

	public GameHost.CheckResult buildResult(IntegrityVerifier.VerificationResult result) {
		long elapsedNanos = System.nanoTime() - startNanos;
		// Integer division truncates, so 1,999,999 ns gives 1 ms.
		long elapsedMillis = elapsedNanos / 1000000L;
		reporter.logger.debug("Integrity check completed in {}ms", elapsedMillis);
		return new GameHost.CheckResult(result, elapsedMillis);
	}

	@Override
	public GameHost.CheckResult call(IntegrityVerifier.VerificationResult result) {
		return buildResult(result);
	}
}
