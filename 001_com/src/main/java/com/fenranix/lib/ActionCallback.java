/*
 * Callback with one no-argument method, run when an action completes.
 */
package com.fenranix.lib;

public interface ActionCallback {

	void onComplete();

}
