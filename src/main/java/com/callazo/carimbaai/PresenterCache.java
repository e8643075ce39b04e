/*
 * Hands out one shared instance per presenter type and creates a new one when none is held or the
 * held one has been garbage-collected. The lazily made singleton keeps only weak references, so a
 * presenter lives only as long as some screen holds it strongly. clear() drops all four
 * references, so the next getter call builds a fresh presenter.
 */
package com.callazo.carimbaai;

import com.callazo.carimbaai.card.CardPresenter;
import com.callazo.carimbaai.reward.RewardPresenter;
import com.callazo.carimbaai.store.StoreListPresenter;
import com.callazo.carimbaai.store.StoreRewardPresenter;

import java.lang.ref.WeakReference;

/**
 * Global repository of Presenter instances, held through weak references, so that
 * multiple screens can share a single presenter instance.
 */
public class PresenterCache {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static PresenterCache instance;
    private WeakReference<StoreListPresenter> storeRef;
    private WeakReference<CardPresenter> cardRef;
    private WeakReference<RewardPresenter> rewardRef;
    private WeakReference<StoreRewardPresenter> storeRewardRef;

    private PresenterCache() {
    }

    public static PresenterCache getInstance() {
        if (instance == null) {
            instance = new PresenterCache();
        }
        return instance;
    }

    public void clear() {
        if (storeRef != null) {
            // Presenters still held by screens stay alive for those holders but are no longer
            // handed out.
            storeRef.clear();
            storeRef = null;
        }
        if (cardRef != null) {
            cardRef.clear();
            cardRef = null;
        }
        if (rewardRef != null) {
            rewardRef.clear();
            rewardRef = null;
        }
        if (storeRewardRef != null) {
            storeRewardRef.clear();
            storeRewardRef = null;
        }
    }

    public StoreListPresenter getStore() {
        // A null field and a collected referent both lead to a new presenter; for example, after
        // clear() storeRef is null and a fresh StoreListPresenter is made and stored.
        StoreListPresenter presenter = storeRef == null ? null : storeRef.get();
        if (presenter == null) {
            presenter = new StoreListPresenter();
            storeRef = new WeakReference<>(presenter);
        }
        return presenter;
    }

    public CardPresenter getCard() {
        // Same pattern as getStore, for each of the other three types.
        CardPresenter presenter = cardRef == null ? null : cardRef.get();
        if (presenter == null) {
            presenter = new CardPresenter();
            cardRef = new WeakReference<>(presenter);
        }
        return presenter;
    }

    public RewardPresenter getReward() {
        RewardPresenter presenter = rewardRef == null ? null : rewardRef.get();
        if (presenter == null) {
            presenter = new RewardPresenter();
            rewardRef = new WeakReference<>(presenter);
        }
        return presenter;
    }

    public StoreRewardPresenter getStoreReward() {
        StoreRewardPresenter presenter = storeRewardRef == null ? null : storeRewardRef.get();
        if (presenter == null) {
            presenter = new StoreRewardPresenter();
            storeRewardRef = new WeakReference<>(presenter);
        }
        return presenter;
    }
}
