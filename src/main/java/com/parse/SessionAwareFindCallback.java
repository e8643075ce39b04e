/*
 * FindCallback whose final done sends session-related errors (missing or invalid session token,
 * invalid linked session) to SessionNotifier and then stops. Successes and all other errors are
 * passed to findDone.
 */
package com.parse;

import java.util.List;

public abstract class SessionAwareFindCallback<T extends ParseObject> implements FindCallback<T> {

    @Override
    public final void done(List<T> list, ParseException e) {

        if (e != null) {
            // Session related error codes
            switch (e.getCode()) {
                case ParseException.SESSION_MISSING:
                case ParseException.INVALID_SESSION_TOKEN:
                case ParseException.INVALID_LINKED_SESSION:
                    SessionNotifier.getInstance().notifySessionInvalid();
                    return;
            }
        }

        findDone(list, e);
    }

    public abstract void findDone(List<T> list, ParseException e);
}
