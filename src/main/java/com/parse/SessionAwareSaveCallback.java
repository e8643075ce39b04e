package com.parse;

public abstract class SessionAwareSaveCallback implements SaveCallback {

    @Override
    public final void done(ParseException e) {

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

        saveDone(e);
    }

    public abstract void saveDone(ParseException e);
}
