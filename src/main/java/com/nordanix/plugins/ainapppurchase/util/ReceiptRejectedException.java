/*
 * Checked exception that carries the rejected receipt, so a handler can still report its sku and
 * token.
 */
package com.nordanix.plugins.ainapppurchase.util;

import com.nordanix.plugins.ainapppurchase.Receipt;

/**
 * A receipt whose signature did not verify.
 */
public class ReceiptRejectedException extends Exception {

	private final Receipt mReceipt;

	public ReceiptRejectedException(Receipt receipt) {
		super("Receipt rejected: " + receipt.sku);
		mReceipt = receipt;
	}

	public Receipt getReceipt() {
		return mReceipt;
	}
}
