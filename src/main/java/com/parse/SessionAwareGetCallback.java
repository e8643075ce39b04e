/*
 * GetCallback that hands session-related errors to SessionNotifier and skips getDone for them.
 * Everything else, including success, goes to getDone. done is not final, so a subclass may
 * override it.
 */
package com.parse;

public abstract class SessionAwareGetCallback<T extends ParseObject> implements GetCallback<T> {

    @Override
    public void done(T object, ParseException e) {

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

        getDone(object, e);
    }

    public abstract void getDone(T object, ParseException e);
}
