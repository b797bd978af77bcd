package com.velbetor;

/**
 * Used when the build is not a debug build; every operation returns at once.
 */
class NoOpDataHandler implements DataHandler {

	@Override
	public void listAllSignatures() {

	}

	@Override
	public void pullInternalData() {

	}

	@Override
	public void pushInternalData() {

	}
}
