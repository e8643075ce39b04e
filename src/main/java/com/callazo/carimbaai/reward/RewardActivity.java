/*
 * Shows one reward's details on a full screen: a QR code built from the reward id, the
 * description, the store name and address, the icon, and one status line. createIntent flattens a
 * Reward into intent extras under short string keys. onCreate reads those extras back through
 * readExtras, or, after recreation, reads the saved bundle that onSaveInstanceState writes under
 * the same keys, so these three methods must stay in step. All views are filled once, in onCreate.
 */
package com.callazo.carimbaai.reward;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.objects.Reward;
import com.callazo.carimbaai.R;
import com.callazo.carimbaai.c.Logger;
import com.callazo.carimbaai.qr.QrCodes;

import java.text.DateFormat;
import java.util.Date;

public class RewardActivity extends AppCompatActivity {

    private String rewardId;
    private String description;
    private String storeName;
    private String address;
    private Date expireDate;
    private Date redeemDate;
    private int iconIndex;
    private int state;

    private ImageView qrCodeView;
    private TextView descriptionView;
    private TextView storeNameView;
    private TextView storeAddressView;
    private TextView expirationView;
    private ImageView iconView;
    private TextView expiredView;
    private TextView redeemedView;
    private View instructionsView;
    private View invalidView;

    /**
     * Returns null, after logging, when the reward or its store is missing, so callers get no
     * intent in that case. The store address is read from the store object, while the store name
     * comes from the reward itself. Both dates travel as Serializable extras.
     */
    public static Intent createIntent(Context context, Reward reward) {
        Intent intent = null;
        if (reward != null && reward.getStore() != null) {
            intent = new Intent(context, RewardActivity.class);
            intent.putExtra("id", reward.getObjectId());
            intent.putExtra("desc", reward.getRewardDescription());
            intent.putExtra("stName", reward.getStoreName());
            intent.putExtra("stAddr", reward.getStore().getAddress());
            intent.putExtra("exp", reward.getExpireDate());
            intent.putExtra("icon", reward.getRewardIcon());
            intent.putExtra("state", reward.getState());
            intent.putExtra("rdm", reward.getRedeemDate());
        } else {
            Logger.wtf("RewardActivity",
                    "reward != null && reward.getCard() != null && \n" +
                    " reward.getCard().getStore() != null FAILED!!!");
        }
        return intent;
    }

    /**
     * Absent strings become empty and absent ints become 0, so a missing state counts as valid and
     * a missing icon shows the default. Absent dates stay null, and onCreate handles null dates.
     */
    private void readExtras(Bundle extras) {
        rewardId = extras.getString("id", "");
        description = extras.getString("desc", "");
        storeName = extras.getString("stName", "");
        address = extras.getString("stAddr", "");
        expireDate = (Date) extras.getSerializable("exp");
        redeemDate = (Date) extras.getSerializable("rdm");
        iconIndex = extras.getInt("icon", 0);
        state = extras.getInt("state", 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.verbose(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward);

        // A non-null savedInstanceState means the activity is being recreated, so the fields are
        // restored from the bundle filled by onSaveInstanceState, which uses the same keys.
        if (savedInstanceState == null) {
            readExtras(getIntent().getExtras());
        } else {
            readExtras(savedInstanceState);
        }

        qrCodeView = (ImageView) findViewById(R.id.qrCode);
        descriptionView = (TextView) findViewById(R.id.reward_description);
        storeNameView = (TextView) findViewById(R.id.store_name);
        storeAddressView = (TextView) findViewById(R.id.store_address);
        expirationView = (TextView) findViewById(R.id.expiration_date);
        iconView = (ImageView) findViewById(R.id.reward_icon);
        expiredView = (TextView) findViewById(R.id.reward_expired);
        redeemedView = (TextView) findViewById(R.id.reward_redeemed);
        instructionsView = findViewById(R.id.instructions);
        invalidView = findViewById(R.id.invalid_view);

        // The QR payload is the literal prefix "reward:" followed by the object id, for example
        // "reward:abc123". When createScreenQr returns null, the image view is left as it is.
        Bitmap qrCode = QrCodes.createScreenQr(this, "reward:" + rewardId);
        if (qrCode != null) {
            qrCodeView.setImageBitmap(qrCode);
        }

        descriptionView.setText(description);
        storeNameView.setText(storeName);
        storeAddressView.setText(address);
        // Dates are formatted in the default locale's medium style, and the same formatter is used
        // by all three branches below.
        DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // state 2: expired, state 1: redeemed, otherwise still valid
        if (state == 2) {
            // Both the expired and the redeemed branches show the invalid overlay. Each branch
            // makes only its own status view visible and does not touch the other branch's view.
            invalidView.setVisibility(View.VISIBLE);
            expiredView.setVisibility(View.VISIBLE);
            // With no expiry date, the expired view keeps whatever text it already had.
            if (expireDate != null) {
                expiredView.setText(getString(R.string.reward_expired_in, dateInstance.format(expireDate)));
            }
        } else if (state == 1) {
            invalidView.setVisibility(View.VISIBLE);
            redeemedView.setVisibility(View.VISIBLE);
            if (redeemDate != null) {
                redeemedView.setText(getString(R.string.reward_redeemed_in, dateInstance.format(redeemDate)));
            }
        } else {
            // For a valid reward the overlay is hidden explicitly. A null expiry date is shown as
            // never expiring.
            invalidView.setVisibility(View.GONE);
            expirationView.setVisibility(View.VISIBLE);
            if (expireDate != null) {
                expirationView.setText(getString(R.string.expires, dateInstance.format(expireDate)));
            } else {
                expirationView.setText(R.string.never_expires);
            }
        }
        // An index outside the icon table falls back to the default drawable inside RewardIcons.
        iconView.setImageResource(RewardIcons.getIconRes(iconIndex));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow finishes with the reverse of any scene transition, instead of
                // starting a new parent activity.
                supportFinishAfterTransition();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The keys written here must match the ones readExtras reads, or the restored fields fall back
     * to their defaults.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", rewardId);
        outState.putString("desc", description);
        outState.putString("stName", storeName);
        outState.putString("stAddr", address);
        outState.putSerializable("exp", expireDate);
        outState.putSerializable("rdm", redeemDate);
        outState.putInt("icon", iconIndex);
        outState.putInt("state", state);
    }
}
