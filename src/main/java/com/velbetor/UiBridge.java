/*
 * Facade that Unity calls for native UI. It forwards string lookups, toasts and progress calls to
 * UiController. For alerts and prompts it wraps the given game object and callback names in a
 * UnityAlertCallback, so the chosen button comes back to Unity as a message.
 */
package com.velbetor;

public class UiBridge {

    private final UiController uiHost;

    public UiBridge(UiController ui)
    {
        this.uiHost = ui;
    }

    public String getString(String name, String[] args) {
        return uiHost.getStringResource(name, args);
    }

    public String[] getStringArray(String name, String[] args) {
        return uiHost.getStringArrayResource(name, args);
    }

    public void showAlert(String gameObjectName, String callbackName, String title, String message,
            String positiveText, String neutralText, String negativeText) {
        UnityAlertCallback callback = new UnityAlertCallback(gameObjectName, callbackName);
        // The button texts are passed on in the order positive, negative, neutral, which differs
        // from this method's parameter order.
        uiHost.showAlert(callback, title, message, positiveText, negativeText, neutralText);
    }

    public void showExitPrompt(String gameObjectName, String callbackName) {
        UnityAlertCallback callback = new UnityAlertCallback(gameObjectName, callbackName);
        uiHost.showExitPrompt(callback);
    }

    public void showNotificationPrompt(String gameObjectName, String callbackName) {
        UnityAlertCallback callback = new UnityAlertCallback(gameObjectName, callbackName);
        uiHost.showNotificationPrompt(callback);
    }

    public void showToast(String message) {
        uiHost.showToast(message);
    }

    /**
     * The gravity places the spinner on the screen.
     */
    public void startIndeterminateProgress(int gravity) {
        uiHost.showProgress(gravity);
    }

    public void stopIndeterminateProgress() {
        uiHost.hideProgress();
    }
}
