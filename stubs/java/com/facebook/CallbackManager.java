// Stand-in for the Facebook SDK's CallbackManager (Facebook sign-in is not rebuilt; see LoginManager).
package com.facebook;

import android.content.Intent;

/**
 * Receives the activity results that the app hands on (request code 64206). The stand-in starts no
 * Facebook activity, since LoginManager posts its result straight to the main thread, so no result
 * here is its own.
 */
public final class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
