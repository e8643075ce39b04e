/*
 * Binds loyalty cards from a Parse query adapter into RecyclerView rows and forwards row taps to
 * an optional listener. onCreateViewHolder and onBindViewHolder delegate to createCardViewHolder
 * and bindCardViewHolder, which inflate card_item and fill it from the card at that position. Each
 * holder gets the shared holderClickListener. On a tap, it looks the card up again by the position
 * stored at bind time and passes that card and the cover image view to cardClickListener.
 */
package com.callazo.carimbaai.card;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.ParseQueryAdapter;
import com.parse.objects.LoyaltyCard;
import com.callazo.carimbaai.R;

import java.text.DateFormat;
import java.util.Date;

public class CardListAdapter extends ParseQueryAdapter<LoyaltyCard, RecyclerView.ViewHolder> {
    /**
     * Optional; while it is null, row taps are ignored.
     */
    private OnCardClickListener cardClickListener;

    /**
     * Interface para o click do usuário na lista
     */
    public interface OnCardClickListener {
        void onCardClicked(LoyaltyCard card, View imageView);
    }

    public CardListAdapter(Context context) {
        super(context);
    }

    public CardViewHolder createCardViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_item, viewGroup, false);
        // All holders share the single holderClickListener instance, which is created when the
        // adapter is constructed and so exists before any holder.
        return new CardViewHolder(view, holderClickListener);
    }

    public void bindCardViewHolder(CardViewHolder viewHolder, int position) {
        LoyaltyCard card = getItem(position);
        viewHolder.titleView.setText(card.getStoreName());
        viewHolder.descriptionView.setText(card.getStampPolicy());
        // Stored so a later tap can fetch this card. It is refreshed on every bind, since holders
        // are reused for other positions.
        viewHolder.position = position;
        Date expireDate = card.getExpireDate();
        if (expireDate != null) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            viewHolder.expireDateView.setText(getContext().getString(R.string.expires, dateFormat.format(expireDate)));
        }
        else {
            viewHolder.expireDateView.setText(R.string.never_expires);
        }
        // Each branch sets both views, because a recycled row may still show the other state.
        if (card.isExpired()) {
            viewHolder.expireDateView.setVisibility(View.GONE);
            viewHolder.expiredView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.expireDateView.setVisibility(View.VISIBLE);
            viewHolder.expiredView.setVisibility(View.GONE);
        }
        int stampBalance = card.getStampBalance();
        int requiredStamps = card.getRequiredStamps();
        // Unlike the detail screen, the total comes from the card: a balance of 4 with 10 required
        // fills the string with 4 and 10.
        viewHolder.stampBalanceView.setText(getContext().getString(R.string.stamp_balance_text, stampBalance, requiredStamps));
        // carrega a imagem com o Glide
        String coverImageUrl = card.getStoreCoverImage();
        if (TextUtils.isEmpty(coverImageUrl)) {
            // A reused holder may still be loading the previous card's cover.
            Glide.clear(viewHolder.imageView);
            viewHolder.imageView.setImageResource(R.drawable.cover_placeholder);
        }
        else {
            viewHolder.imageView.setVisibility(View.VISIBLE);
            // Starting a new Glide load into the view replaces any earlier request still pending
            // on it.
            Glide.with(getContext()).load(coverImageUrl).placeholder(R.drawable.cover_placeholder).into(viewHolder.imageView);
        }
    }

    /**
     * Configura o listener para o click do usuário
     */
    public void setCardClickListener(OnCardClickListener cardClickListener) {
        this.cardClickListener = cardClickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only creates CardViewHolder instances.
        bindCardViewHolder((CardViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createCardViewHolder(viewGroup, viewType);
    }

    private final CardViewHolder.HolderClickListener holderClickListener = new CardViewHolder.HolderClickListener() {
        @Override
        public void onHolderClicked(CardViewHolder holder) {
            // cardClickListener is read at tap time, so setting it after holders exist still takes
            // effect.
            if (cardClickListener != null)
                cardClickListener.onCardClicked(getItem(holder.position), holder.imageView);
        }
    };

    /**
     * ViewHolder para o adapter da lista
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView titleView;
        protected TextView descriptionView;
        protected TextView expireDateView;
        protected TextView stampBalanceView;
        protected View expiredView;
        protected ImageView imageView;
        /**
         * Adapter position from the last bind, written by bindCardViewHolder and read on click.
         */
        protected int position;

        /**
         * Listener para o click
         */
        public interface HolderClickListener {
            void onHolderClicked(CardViewHolder holder);
        }

        private HolderClickListener clickListener;

        /**
         * The whole row is clickable: the holder is its own click listener and passes itself to
         * clickListener.
         */
        public CardViewHolder(View itemView, HolderClickListener clickListener) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.card_title);
            descriptionView = (TextView) itemView.findViewById(R.id.card_description);
            expireDateView = (TextView) itemView.findViewById(R.id.expire_date);
            stampBalanceView = (TextView) itemView.findViewById(R.id.stamp_balance);
            expiredView = itemView.findViewById(R.id.card_expired);
            imageView = (ImageView) itemView.findViewById(R.id.card_image);
            this.clickListener = clickListener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onHolderClicked(this);
        }
    }
}
