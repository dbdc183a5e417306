/*
 * Keeps a reference to the View passed to its constructor.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.view.View;

/**
 * Fades a view in or out.
 */
public class ViewFader {
	private final View view;

	public ViewFader(View view) {
		this.view = view;
	}
}
