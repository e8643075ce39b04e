package com.parse;

public abstract class SessionAwareGetCallback<T extends ParseObject> implements GetCallback<T> {

    @Override
    public void done(T object, ParseException e) {

        if (e != null) {
            // Session related error codes
            switch (e.getCode()) {
                case 206:
                case 209:
                case 251:
                    SessionNotifier.getInstance().notifySessionInvalid();
                    return;
            }
        }

        getDone(object, e);
    }

    public abstract void getDone(T object, ParseException e);
}
