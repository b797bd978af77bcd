/*
 * Receives an int result, such as the dialog button id that UiController passes on.
 */
package com.velbetor;

public interface ResultCallback {
	void onResult(int result);
}
