package com.valtevo.me.client_modules.android.gui_client.widgets;

/**
 * Listener for users of the ValidatableEditText based components.
 */
public interface IInvalidationListener {

    /** Called, when the value is still invalid after the user has entered a value. */
    public void invalidated();
}
