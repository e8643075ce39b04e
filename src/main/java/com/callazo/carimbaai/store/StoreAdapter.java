/*
 * Shows Store objects, fetched by the superclass from the given query factory, as RecyclerView
 * rows with name, category, stamp policy, address plus distance, and a logo loaded by Glide.
 * onCreateViewHolder inflates a row and gives it the shared itemClickListener, and
 * onBindViewHolder fills the row and records the bound position in the holder. A row click goes
 * from the holder to itemClickListener and then to the outside OnStoreClickListener, which
 * receives the Store at that recorded position and the logo view. setUserLocation rebinds every
 * row so that distances follow the latest location.
 */
package com.callazo.carimbaai.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseQueryAdapter;
import com.parse.objects.Store;
import com.callazo.carimbaai.R;
import com.callazo.carimbaai.c.Logger;

public class StoreAdapter extends ParseQueryAdapter<Store, RecyclerView.ViewHolder> {

   /**
    * Logo size in pixels, read from dimension resources once in the constructor and passed to
    * Glide's override so that images are decoded at row size.
    */
   private final int logoWidth;
   private final int logoHeight;
   /**
    * Null until setUserLocation is called; while it is null, rows show the address without a
    * distance.
    */
   private ParseGeoPoint userLocation;

   public ParseGeoPoint getUserLocation() {
      return userLocation;
   }

   public static class StoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      /**
       * Set on every bind, so a recycled holder points to the item it currently shows; the click
       * path reads it to look up the Store.
       */
      protected int position;
      // View
      protected ImageView logoView;
      protected TextView nameView;
      protected TextView categoryView;
      protected TextView locationView;
      protected TextView stampPolicyView;

      /**
       * Notified when the view holder is clicked.
       */
      public interface ViewHolderClickListener {
         void onViewHolderClicked(StoreViewHolder holder);
      }

      private ViewHolderClickListener clickListener;

      public StoreViewHolder(View itemView, ViewHolderClickListener listener) {
         super(itemView);
         // Bind views
         this.logoView = (ImageView) itemView.findViewById(R.id.store_logo);
         this.nameView = (TextView) itemView.findViewById(R.id.store_name);
         this.categoryView = (TextView) itemView.findViewById(R.id.store_category);
         this.locationView = (TextView) itemView.findViewById(R.id.store_location_info);
         this.stampPolicyView = (TextView) itemView.findViewById(R.id.stamp_policy);
         // Keep reference to clickListener
         clickListener = listener;
         itemView.setOnClickListener(this);
      }

      @Override
      public void onClick(View view) {
         // The listener is the adapter's itemClickListener, passed in at creation; the holder
         // itself knows nothing about Store objects.
         clickListener.onViewHolderClicked(this);
      }
   }

   public interface OnStoreClickListener {
      void onStoreClicked(Store store, View storeLogoView);
   }

   public StoreAdapter(Context context, final QueryFactory<Store> queryFactory) {
      super(context, queryFactory);
      logoWidth = (int) context.getResources().getDimension(R.dimen.store_logo_width);
      logoHeight = (int) context.getResources().getDimension(R.dimen.store_logo_height);
   }

   public void setUserLocation(ParseGeoPoint userLocation) {
      this.userLocation = userLocation;
      // Rebinds all rows, not just changed ones, because every row's distance depends on this
      // location.
      this.notifyDataSetChanged();
   }

   public StoreViewHolder createStoreViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.store_item, parent, false);
      return new StoreViewHolder(view, itemClickListener);
   }

   public void bindStoreView(StoreViewHolder viewHolder, int position) {
      Store store = getItem(position);
      viewHolder.position = position;
      viewHolder.nameView.setText(store.getName());
      viewHolder.categoryView.setText(store.getCategory());
      viewHolder.stampPolicyView.setText(store.getActiveStampPolicy());

      // Address + location
      String address = store.getAddress();
      // An empty address is logged as an unexpected state and replaced with "", so the builder
      // below still works and the row shows only the distance, if there is one.
      if (TextUtils.isEmpty(address)) {
         Logger.wtf(this, "Address for store %s is empty!!!", store);
         address = "";
      }
      StringBuilder addressBuilder = new StringBuilder(address);
      if (store.getLocation() != null && this.userLocation != null) {
         // Needs both points. For example, address "Main St" with a distance of 2.345 km gives
         // "Main St - 2.3 Km", and the decimal separator follows the default locale.
         double distanceKM = this.userLocation.distanceInKilometersTo(store.getLocation());
         addressBuilder
               .append(" - ")
               .append(String.format("%.1f Km", distanceKM))
         ;
      }
      viewHolder.locationView.setText(addressBuilder);

      // Load logo image
      ParseFile parseFile = store.getLogoImage();
      // A missing file or an empty URL shows the placeholder, which also replaces a recycled row's
      // old logo, and its load is cancelled.
      if (parseFile == null || TextUtils.isEmpty(parseFile.getUrl())) {
         Glide.clear(viewHolder.logoView);
         viewHolder.logoView.setImageResource(R.drawable.ic_placeholder_logo);
      } else {
         Glide.with(getContext())
               .load(parseFile.getUrl())
               .placeholder(R.drawable.ic_placeholder_logo)
               .override(logoWidth, logoHeight)
               .centerCrop()
               .into(viewHolder.logoView);
      }
   }

   // Bind events to view-holder
   private final StoreViewHolder.ViewHolderClickListener itemClickListener = new StoreViewHolder.ViewHolderClickListener() {
      @Override
      public void onViewHolderClicked(StoreViewHolder holder) {
         if (storeClickListener != null) {
            // Ignored when no listener is set. The logo view is passed along so the caller can use
            // it, for instance as a shared element.
            storeClickListener.onStoreClicked(getItem(holder.position), holder.logoView);
         }
      }
   };

   private OnStoreClickListener storeClickListener;
   public void setClickListener(OnStoreClickListener listener) {
      this.storeClickListener = listener;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // The cast holds because onCreateViewHolder only produces StoreViewHolder rows, whatever the
      // view type.
      bindStoreView((StoreViewHolder) holder, position);
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createStoreViewHolder(parent, viewType);
   }
}
