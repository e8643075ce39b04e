/*
 * Shows one store's details (address, phone, website, stamp policy, cover and logo, its reward,
 * and a map marker at its location) from a parcelable snapshot built by createIntent. onCreate
 * binds the views, reads and binds that snapshot, asks a cached StoreRewardPresenter for the
 * reward, then sets up the map. When the presenter answers, showReward writes the reward into the
 * snapshot and rebinds everything. The embedded MapView has the activity's create, resume,
 * low-memory, destroy and save-state calls forwarded by hand, and its saved state is kept under
 * its own key in the activity bundle. The floating button opens the dialer, and tapping the
 * website opens a browser.
 */
package com.callazo.carimbaai.store;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.objects.Store;
import com.callazo.carimbaai.PresenterCache;
import com.callazo.carimbaai.R;
import com.callazo.carimbaai.c.Logger;
import com.callazo.carimbaai.reward.RewardIcons;

public class StoreDetailActivity extends AppCompatActivity implements StoreRewardPresenter.StoreRewardView {

   private StoreDetailActivityModel model;

   private GoogleMap googleMap;

   private StoreRewardPresenter presenter;

   private int logoWidth;
   private int logoHeight;

   private TextView           storeAddressView;
   private TextView           storePhoneView;
   private TextView           storeWebsiteView;
   private TextView           stampPolicyView;
   private ImageView          rewardIconView;
   private TextView           rewardDescriptionView;
   private ImageView          storeCoverView;
   private ImageView          storeLogoView;
   private ProgressBar        rewardProgressBar;
   private FloatingActionButton fab;
   private MapView            mapView;

   /**
    * Plain copy of the Store fields this screen needs, so it works from intent extras without the
    * Store object itself. The reward fields start empty and are filled later by showReward.
    */
   private static class StoreDetailActivityModel implements Parcelable {
      String objectId;
      String name;
      String address;
      String website;
      String stampPolicy;
      String phoneNumber;
      String rewardDescription;
      int    rewardIcon;
      String coverImageUrl;
      String logoImageUrl;
      double       latitude;
      double       longitude;

      public StoreDetailActivityModel() {

      }

      /**
       * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field
       * means changing both methods together, or values land in the wrong fields.
       */
      protected StoreDetailActivityModel(Parcel in) {
         this.objectId = in.readString();
         this.name = in.readString();
         this.address = in.readString();
         this.website = in.readString();
         this.stampPolicy = in.readString();
         this.phoneNumber = in.readString();
         this.rewardDescription = in.readString();
         this.rewardIcon = in.readInt();
         this.coverImageUrl = in.readString();
         this.logoImageUrl = in.readString();
         this.latitude = in.readDouble();
         this.longitude = in.readDouble();
      }

      @Override
      public int describeContents() {
         return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         dest.writeString(this.objectId);
         dest.writeString(this.name);
         dest.writeString(this.address);
         dest.writeString(this.website);
         dest.writeString(this.stampPolicy);
         dest.writeString(this.phoneNumber);
         dest.writeString(this.rewardDescription);
         dest.writeInt(this.rewardIcon);
         dest.writeString(this.coverImageUrl);
         dest.writeString(this.logoImageUrl);
         dest.writeDouble(this.latitude);
         dest.writeDouble(this.longitude);
      }

      public static final Creator<StoreDetailActivityModel> CREATOR = new Creator<StoreDetailActivityModel>() {
         public StoreDetailActivityModel createFromParcel(Parcel source) {return new StoreDetailActivityModel(source);}

         public StoreDetailActivityModel[] newArray(int size) {return new StoreDetailActivityModel[size];}
      };
   }

   /**
    * The reward description and icon are not copied here; they arrive later from the presenter.
    * Without a store location, latitude and longitude stay 0.0 and the map centres on that point.
    */
   public static Intent createIntent(Context context, Store store) {
      StoreDetailActivityModel model = new StoreDetailActivityModel();
      model.objectId = store.getObjectId();
      model.name = store.getName();
      model.address = store.getAddress();
      model.website = store.getWebSite();
      model.stampPolicy = store.getActiveStampPolicy();
      model.phoneNumber = store.getPhoneNumber();
      model.coverImageUrl = store.getCoverImageUrl();
      model.logoImageUrl = store.getLogoImageUrl();
      if (store.getLocation() != null) {
         model.latitude = store.getLocation().getLatitude();
         model.longitude = store.getLocation().getLongitude();
      }

      Intent intent = new Intent(context, StoreDetailActivity.class);
      intent.putExtra("model", model);
      return intent;
   }

   private void configureMap(Bundle savedInstanceState) {
      Logger.verbose(this, "configureMap");

      Bundle mapViewBundle = null;
      // On a fresh start there is no saved state, and MapView.onCreate accepts null for that case.
      if (savedInstanceState != null) {
         mapViewBundle = savedInstanceState.getBundle("mapViewSaveState");
      }
      mapView.onCreate(mapViewBundle);
      googleMap = mapView.getMap();

      // Initialises the Maps classes so CameraUpdateFactory can be used; it runs before the camera
      // update below is built.
      MapsInitializer.initialize(this);
      final LatLng latLng = new LatLng(model.latitude, model.longitude);
      // Zoom level 15, centred on the store's coordinates from the model.
      CameraUpdate pos = CameraUpdateFactory.newLatLngZoom(latLng, 15);
      googleMap.moveCamera(pos);
      // The marker is added only once the map reports it has loaded, using the latLng captured
      // above.
      googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
         @Override
         public void onMapLoaded() {
            googleMap.addMarker(
                  new MarkerOptions()
                        .position(latLng)
                        .title(model.name)
                       );
         }
      });
   }

   private void readModelFromIntent(Intent intent) {
      if (intent != null && intent.hasExtra("model")) {
         this.model = intent.getParcelableExtra("model");
         // Show model on UI
         bindModel();
      } else {
         // The screen cannot work without a model, so starting it through an intent not made by
         // createIntent fails at once.
         throw new IllegalStateException("Activity started without CardActivityModel!");
      }
   }

   private void bindModel() {
      Logger.verbose(this, "bindModel");
      // bindModel also runs from showReward, whose answer can arrive after the screen is gone.
      // isDestroyed only exists from API 17, so older devices skip this check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
         Logger.verbose(this, "bindModel - Activity is already destroyed, aborting...");
         return;
      }

      this.setTitle(model.name);
      this.storeAddressView.setText(model.address);
      this.stampPolicyView.setText(model.stampPolicy);
      this.storePhoneView.setText(PhoneNumberUtils.formatNumber(model.phoneNumber));
      this.storeWebsiteView.setText(model.website);

      // An empty description means the reward has not arrived yet, so the spinner shows in its
      // place. Once showReward fills it, the spinner is hidden and the text and icon appear.
      if (TextUtils.isEmpty(model.rewardDescription)) {
         rewardProgressBar.setVisibility(View.VISIBLE);
      } else {
         rewardProgressBar.setVisibility(View.GONE);
         rewardDescriptionView.setText(model.rewardDescription);
         rewardIconView.setImageResource(RewardIcons.getIconRes(model.rewardIcon));
      }

      Glide.with(this).load(model.coverImageUrl).placeholder(R.drawable.cover_placeholder).into(storeCoverView);
      Glide.with(this).load(model.logoImageUrl).placeholder(R.drawable.ic_placeholder_logo).override(logoWidth, logoHeight).centerCrop().into(storeLogoView);

      // Posted so it runs after layout, when getLineCount reflects the wrapped text. One extra
      // line is added; for example, 2 lines at 40 px each give a height of 120 px.
      rewardDescriptionView.post(new Runnable() {
         @Override
         public void run() {
            // Need one more line
            int lineCount = rewardDescriptionView.getLineCount() + 1;
            int lineHeight = rewardDescriptionView.getLineHeight();
            rewardDescriptionView.setHeight(lineCount * lineHeight);
         }
      });
   }

   // region StoreRewardView

   @Override
   public void showReward(String rewardDescription, int iconIndex) {
      // A null model means onCreate has not read the intent yet. Otherwise the reward is stored in
      // the snapshot and the whole model is rebound.
      if (model != null) {
         model.rewardDescription = rewardDescription;
         model.rewardIcon = iconIndex;
         bindModel();
      }
   }

   @Override
   public void showConnectionError() {
      Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
   }

   // endregion

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      Logger.verbose(this, "onCreate");
      super.onCreate(savedInstanceState);

      logoWidth = (int) getResources().getDimension(R.dimen.store_logo_width);
      logoHeight = (int) getResources().getDimension(R.dimen.store_logo_height);

      setContentView(R.layout.activity_store_detail);
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      this.setSupportActionBar(toolbar);

      // Reuse the cached presenter
      presenter = PresenterCache.getInstance().getStoreReward();
      // attachView is needed so that getView in the presenter returns this screen when the reward
      // query finishes.
      presenter.attachView(this);

      // Bind views
      storeAddressView = (TextView) findViewById(R.id.store_address);
      storePhoneView = (TextView) findViewById(R.id.store_phone);
      storeWebsiteView = (TextView) findViewById(R.id.store_website);
      stampPolicyView = (TextView) findViewById(R.id.stamp_policy);
      rewardIconView = (ImageView) findViewById(R.id.reward_icon);
      rewardDescriptionView = (TextView) findViewById(R.id.reward_description);
      storeCoverView = (ImageView) findViewById(R.id.store_cover);
      storeLogoView = (ImageView) findViewById(R.id.store_logo);
      mapView = (MapView) findViewById(R.id.map);
      rewardProgressBar = (ProgressBar) findViewById(R.id.reward_description_progress);
      fab = (FloatingActionButton) findViewById(R.id.fab);
      fab.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only fills the number into the dialer; no call is placed without the
            // user.
            callIntent.setData(Uri.parse("tel:" + model.phoneNumber));
            startActivity(callIntent);
         }
      });

      storeWebsiteView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            String website = storeWebsiteView.getText().toString();
            // Add the scheme if missing
            if (!website.startsWith("http://") && !website.startsWith("https://")) {
               website = "http://" + website;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(website));
            startActivity(intent);
         }
      });

      getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      // Order matters: readModelFromIntent must set the model before loadReward uses its objectId
      // and before configureMap reads its coordinates. The views must already be bound, because it
      // calls bindModel.
      readModelFromIntent(getIntent());
      presenter.loadReward(model.objectId);
      configureMap(savedInstanceState);
   }

   @Override
   protected void onDestroy() {
      Logger.verbose(this, "onDestroy");
      super.onDestroy();
      // MapView does not follow the activity lifecycle by itself, so each lifecycle call is
      // forwarded here and in onResume, onLowMemory and onSaveInstanceState.
      mapView.onDestroy();
   }

   @Override
   public void onLowMemory() {
      Logger.verbose(this, "onLowMemory");
      super.onLowMemory();
      mapView.onLowMemory();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home:
            // Finishes the screen while running any shared-element return transition, instead of a
            // plain finish.
            this.supportFinishAfterTransition();
            return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onResume() {
      Logger.verbose(this, "onResume");
      super.onResume();
      mapView.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {

      // Starts as a copy of outState's current entries. The map writes its state into it, and the
      // bundle is stored under the key that configureMap reads back when the screen is recreated.
      Bundle mapViewBundle = new Bundle(outState);
      mapView.onSaveInstanceState(mapViewBundle);
      outState.putBundle("mapViewSaveState", mapViewBundle);

      super.onSaveInstanceState(outState);
   }
}
