/*
 * Binds a paged Parse query of Reward objects to RecyclerView rows and turns row taps into reward
 * callbacks. Each RewardViewHolder records the position it was bound to and forwards its clicks to
 * the adapter's single viewHolderListener. That listener looks up the item at the position and
 * passes it to the OnRewardClickListener set through setListener. Binding picks one of three
 * status lines from the reward's state.
 */
package com.callazo.carimbaai.reward;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseQueryAdapter;
import com.parse.objects.Reward;
import com.callazo.carimbaai.R;

import java.text.DateFormat;
import java.util.Date;

public class RewardAdapter extends ParseQueryAdapter
        <Reward, RewardAdapter.RewardViewHolder> {

    private OnRewardClickListener listener;
    /**
     * One instance is shared by every holder. The outer listener is read only when a click
     * happens, so setListener works even after holders exist, and a null listener drops clicks
     * silently.
     */
    private RewardViewHolder.OnItemClickListener viewHolderListener = new RewardViewHolder.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            if (listener != null) {
                listener.onRewardClick(getItem(position));
            }
        }
    };

    public RewardAdapter(Context context) {
        super(context);
    }

    @Override
    public RewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRewardViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RewardViewHolder holder, int position) {
        bindRewardViewHolder(holder, position);
    }

    public RewardViewHolder createRewardViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reward_item, parent, false);
        return new RewardViewHolder(view, viewHolderListener);
    }

    public void setListener(OnRewardClickListener listener) {
        this.listener = listener;
    }

    public void bindRewardViewHolder(RewardViewHolder holder, int position) {
        Reward reward = getItem(position);
        holder.titleView.setText(reward.getRewardDescription());
        holder.imageView.setImageResource(RewardIcons.getIconRes(reward.getRewardIcon()));
        holder.storeView.setText(reward.getStoreName());
        // state 2: expired, state 1: redeemed, otherwise still valid
        if (reward.getState() == 2) {
            holder.expiredView.setVisibility(View.VISIBLE);
            holder.redeemedView.setVisibility(View.GONE);
            holder.expirationView.setVisibility(View.GONE);
        } else if (reward.getState() == 1) {
            holder.expiredView.setVisibility(View.GONE);
            holder.redeemedView.setVisibility(View.VISIBLE);
            holder.expirationView.setVisibility(View.GONE);
        } else {
            holder.expiredView.setVisibility(View.GONE);
            holder.redeemedView.setVisibility(View.GONE);
            holder.expirationView.setVisibility(View.VISIBLE);
            Date expireDate = reward.getExpireDate();
            if (expireDate != null) {
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                holder.expirationView.setText(getContext()
                        .getString(R.string.expires, dateFormat.format(expireDate)));
            } else {
                holder.expirationView.setText(R.string.never_expires);
            }
        }
        // This is refreshed on every bind so that a recycled holder reports its current item when
        // clicked.
        holder.position = position;
    }

    public interface OnRewardClickListener {
        void onRewardClick(Reward reward);
    }

    public static class RewardViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        /**
         * Written only by bindRewardViewHolder, and read by onClick.
         */
        protected int position;
        protected ImageView imageView;
        protected TextView titleView;
        protected TextView storeView;
        protected TextView expirationView;
        protected TextView expiredView;
        protected TextView redeemedView;
        private OnItemClickListener listener;

        public RewardViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.reward_image);
            titleView = (TextView) itemView.findViewById(R.id.reward_title);
            storeView = (TextView) itemView.findViewById(R.id.reward_store);
            expirationView = (TextView) itemView.findViewById(R.id.reward_expiration);
            expiredView = (TextView) itemView.findViewById(R.id.reward_expired);
            redeemedView = (TextView) itemView.findViewById(R.id.reward_redeemed);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            listener.onItemClick(position);
        }

        public interface OnItemClickListener {
            void onItemClick(int position);
        }
    }
}
