/*
 * Shows the details of one loyalty card: store info, reward, a ten-slot stamp grid, expiry, and
 * the cover and logo images. createIntent copies the needed fields from a LoyaltyCard into a
 * private Parcelable model, carried as the "model" extra. onCreate finds the views and wires the
 * call and website actions, then handleIntent unpacks the model and bindModel fills the screen.
 * The click handlers read the model or the bound website text, so they depend on handleIntent
 * having run, which onCreate ensures by calling it last.
 */
package com.callazo.carimbaai.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.objects.LoyaltyCard;
import com.callazo.carimbaai.R;
import com.callazo.carimbaai.c.Logger;
import com.callazo.carimbaai.reward.RewardIcons;

import java.text.DateFormat;
import java.util.Date;

/**
 * A tela de detalhe de um carimbo
 */
public class CardActivity extends AppCompatActivity {
    private TextView storeAddressView;
    private TextView storePhoneView;
    private TextView storeWebsiteView;
    private ImageView rewardIconView;
    private TextView rewardDescriptionView;
    private TextView stampBalanceView;
    private TextView expireDateView;
    private View expiredView;
    private ImageView coverImageView;
    private ImageView logoImageView;
    private FloatingActionButton fab;

    private GridLayout stampGrid;

    /**
     * Set once in handleIntent from the intent extra; null before that.
     */
    private CardActivityModel model;

    /**
     * Cria o Intent de inicia a atividade
     *
     * @param context Contexto da aplicação
     * @param card    Carimbo apontado pelo modelo de listagem
     * @return Intent para iniciar a Activity
     */
    public static Intent createIntent(Context context, LoyaltyCard card) {
        // The activity receives these values through the parcel, not the LoyaltyCard itself, so
        // later changes to the card do not reach an open screen.
        CardActivityModel model = new CardActivityModel();
        model.storeName = card.getStoreName();
        model.storeAddress = card.getStoreFullAddress();
        model.storeWebsite = card.getStoreWebSite();
        model.storePhone = card.getStorePhone();
        model.rewardDescription = card.getRewardDescription();
        model.rewardIcon = card.getRewardIcon();
        model.expireDate = card.getExpireDate();
        model.stampBalance = card.getStampBalance();
        model.expired = card.isExpired();
        model.storeCoverImage = card.getStoreCoverImage();
        model.storeLogoImage = card.getStoreLogoImage();

        Intent intent = new Intent(context, CardActivity.class);
        intent.putExtra("model", model);
        return intent;
    }

    /**
     * Preenche a imagem que representa os carimbos já gravados no app
     *
     * @param balance saldo
     */
    private void showStamps(int balance) {
        // The denominator is fixed at 10 to match the 2x5 grid below, regardless of how many
        // stamps the card requires.
        stampBalanceView.setText(balance + "/10");

        // Fills the grid row by row, left to right: the first balance cells get the marked icon
        // and the rest get the empty one. For balance 7, row 0 has five marks and row 1 has two
        // marks and three empty cells. A balance above 10 still shows ten marks, and zero or a
        // negative balance shows none.
        for (int l = 0; l < 2; l++) {
            for (int c = 0; c < 5; c++) {
                ImageView imageView = new ImageView(this);
                if (balance > 0) {
                    balance--;
                    imageView.setImageResource(R.drawable.ic_stamp_mark_o);
                } else {
                    imageView.setImageResource(R.drawable.ic_stamp_mark);
                }
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(l), GridLayout.spec(c));
                // The grid is not cleared first. bindModel runs once per onCreate, so each grid
                // gets a single set of ten cells.
                stampGrid.addView(imageView, params);
            }
        }
    }

    /**
     * Preenche a View de acordo com o modelo
     */
    private void bindModel() {
        Logger.verbose(this, "bindModel");

        setTitle(model.storeName);
        storeAddressView.setText(model.storeAddress);
        storePhoneView.setText(PhoneNumberUtils.formatNumber(model.storePhone));
        storeWebsiteView.setText(model.storeWebsite);
        rewardIconView.setImageResource(RewardIcons.getIconResB(model.rewardIcon));
        rewardDescriptionView.setText(model.rewardDescription);
        showStamps(model.stampBalance);
        if (model.expireDate != null) {
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            expireDateView.setText(getString(R.string.expires, dateFormat.format(model.expireDate)));
        }
        else {
            expireDateView.setText(R.string.never_expires);
        }
        // An expired card swaps the date line for the expired marker. Otherwise the date line
        // shows, with either the expiry date or the never-expires text set above.
        if (model.expired) {
            expiredView.setVisibility(View.VISIBLE);
            expireDateView.setVisibility(View.GONE);
        }
        else {
            expiredView.setVisibility(View.GONE);
            expireDateView.setVisibility(View.VISIBLE);
        }

        // Glide shows the placeholder drawable until the image loads.
        Glide.with(this).load(model.storeCoverImage).placeholder(R.drawable.cover_placeholder).into(coverImageView);
        Glide.with(this).load(model.storeLogoImage).placeholder(R.drawable.ic_placeholder_logo).into(logoImageView);

        // Necessário esperar o layout ser inflado antes de calcular a altura da description
        rewardDescriptionView.post(new Runnable() {
            @Override
            public void run() {
                // The height is set to one line more than the text uses: 3 lines at 40 px gives 4
                // × 40 = 160 px.
                int lineCount = rewardDescriptionView.getLineCount() + 1;
                int lineHeight = rewardDescriptionView.getLineHeight();
                rewardDescriptionView.setHeight(lineCount * lineHeight);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.verbose(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        storeAddressView = (TextView) findViewById(R.id.store_address);
        storePhoneView = (TextView) findViewById(R.id.store_phone);
        storeWebsiteView = (TextView) findViewById(R.id.store_website);
        rewardIconView = (ImageView) findViewById(R.id.reward_icon);
        rewardDescriptionView = (TextView) findViewById(R.id.reward_description);
        stampBalanceView = (TextView) findViewById(R.id.stamp_balance);
        expireDateView = (TextView) findViewById(R.id.expiration_date);
        expiredView = findViewById(R.id.card_expired);
        coverImageView = (ImageView) findViewById(R.id.store_cover);
        logoImageView = (ImageView) findViewById(R.id.store_logo);
        stampGrid = (GridLayout) findViewById(R.id.stamp_grid);

        // Non-null here because the toolbar was installed as the action bar a few lines above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // Dials the stored number as is, not the formatted text shown in storePhoneView.
                intent.setData(Uri.parse("tel:" + model.storePhone));
                startActivity(intent);
            }
        });
        storeWebsiteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String webAddress = storeWebsiteView.getText().toString();
                if (!webAddress.startsWith("http://") && !webAddress.startsWith("https://"))
                    webAddress = "http://" + webAddress;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(webAddress));
                startActivity(intent);
            }
        });
        handleIntent(getIntent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // The up arrow finishes this activity, playing any return transition, rather than
        // navigating to a parent screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                supportFinishAfterTransition();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Inicializa a tela de acordo com os parametros
     *
     * @param intent Parametros recibidos
     */
    private void handleIntent(Intent intent) {
        // A missing model is a hard failure, because nothing on the screen can be filled without
        // it.
        if (intent != null && intent.hasExtra("model")) {
            model = intent.getParcelableExtra("model");
            bindModel();
        } else {
            throw new IllegalStateException("Activity started without CardActivityModel!");
        }
    }

    /**
     * Modelo do carimbo a ser exibido
     */
    private static class CardActivityModel implements Parcelable {

        public CardActivityModel() {
        }

        String storeName;
        String storeAddress;
        String storeWebsite;
        String storePhone;
        String rewardDescription;
        int rewardIcon;
        int stampBalance;
        Date expireDate;
        boolean expired;
        String storeCoverImage;
        String storeLogoImage;

        /**
         * Reads values in exactly the order writeToParcel writes them. The date comes after the
         * two image fields even though its field is declared before them, so both methods must
         * change together.
         */
        protected CardActivityModel(Parcel in) {
            storeName = in.readString();
            storeAddress = in.readString();
            storeWebsite = in.readString();
            storePhone = in.readString();
            rewardDescription = in.readString();
            rewardIcon = in.readInt();
            stampBalance = in.readInt();
            storeCoverImage = in.readString();
            storeLogoImage = in.readString();
            // -1 is the marker writeToParcel uses for a card with no expiry date.
            long date = in.readLong();
            if (date == -1)
                expireDate = null;
            else
                expireDate = new Date(date);
            // The boolean travels as int 1 for true and 0 for false.
            expired = in.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(storeName);
            parcel.writeString(storeAddress);
            parcel.writeString(storeWebsite);
            parcel.writeString(storePhone);
            parcel.writeString(rewardDescription);
            parcel.writeInt(rewardIcon);
            parcel.writeInt(stampBalance);
            parcel.writeString(storeCoverImage);
            parcel.writeString(storeLogoImage);
            // Writes -1 in place of a null date so the reader can restore null.
            if (expireDate == null)
                parcel.writeLong(-1);
            else
                parcel.writeLong(expireDate.getTime());
            parcel.writeInt(expired ? 1 : 0);
        }

        /**
         * createModel and createArray are helpers that the required createFromParcel and newArray
         * methods forward to.
         */
        public static final Parcelable.Creator<CardActivityModel> CREATOR
                = new Parcelable.Creator<CardActivityModel>() {
            public CardActivityModel createModel(Parcel in) {
                return new CardActivityModel(in);
            }

            public CardActivityModel[] createArray(int size) {
                return new CardActivityModel[size];
            }

            @Override
            public CardActivityModel createFromParcel(Parcel source) {
                return createModel(source);
            }

            @Override
            public CardActivityModel[] newArray(int size) {
                return createArray(size);
            }
        };
    }
}
