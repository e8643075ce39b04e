/*
 * SaveCallback whose final done sends session-related errors to SessionNotifier without calling
 * saveDone. Successes and other errors reach saveDone.
 */
package com.parse;

public abstract class SessionAwareSaveCallback implements SaveCallback {

    @Override
    public final void done(ParseException e) {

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

        saveDone(e);
    }

    public abstract void saveDone(ParseException e);
}
