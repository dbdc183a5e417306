package com.valtevo.me.client_modules.android.social_location.ils;

/**
 * Listener to receive debug information/messages from the {@link IlsSessionController}
 */
public interface IIlsDebugListener {

    /**
     * displays a debug message
     * @param message
     *            the message to display
     */
    public void showDebugMessage(String message);
}
