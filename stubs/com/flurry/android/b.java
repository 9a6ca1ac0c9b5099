/*
 * Stand-in for the Flurry agent's listener interface (FlurryAgentListener), under the name the app
 * calls.
 */
package com.flurry.android;

public interface b {

    /** The session started. */
    void a();
}
