/*
 * Broadcasts invalid-session events to registered listeners through a lazily created process-wide
 * instance. Listeners sit in a HashSet, so registering one twice keeps a single entry. The
 * constructor is public, but only listeners registered on the getInstance object receive
 * notifications sent through it. All methods synchronise on the instance.
 */
package com.parse;

import java.util.HashSet;
import java.util.Iterator;

public class SessionNotifier {

    private static SessionNotifier sInstance;

    public static synchronized SessionNotifier getInstance() {
        if (sInstance == null) {
            sInstance = new SessionNotifier();
        }
        return sInstance;
    }

    private HashSet<SessionListener> mListeners;

    public SessionNotifier() {
        mListeners = new HashSet<>();
    }

    /**
     * Listeners run on the caller's thread while the lock is held. A listener that registers or
     * unregisters during onSessionInvalid changes the set mid-iteration, which the HashSet
     * iterator rejects with ConcurrentModificationException.
     */
    public synchronized void notifySessionInvalid() {

        Iterator<SessionListener> it = mListeners.iterator();
        while (it.hasNext()) {
            it.next().onSessionInvalid();
        }
    }

    public synchronized void registerListener(SessionListener listener) {
        mListeners.add(listener);
    }

    public synchronized void unRegisterListener(SessionListener listener) {
        mListeners.remove(listener);
    }

    public interface SessionListener {

        void onSessionInvalid();
    }
}
