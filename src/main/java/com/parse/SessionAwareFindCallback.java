package com.parse;

import java.util.List;

public abstract class SessionAwareFindCallback<T extends ParseObject> implements FindCallback<T> {

    @Override
    public final void done(List<T> list, ParseException e) {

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

        findDone(list, e);
    }

    public abstract void findDone(List<T> list, ParseException e);
}
