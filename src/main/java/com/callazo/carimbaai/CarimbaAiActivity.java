/*
 * Hosts the app's main tabbed screen and acts as the view of a LoginPresenter: onCreate attaches
 * itself and starts the presenter, and the presenter's callbacks then drive the screen.
 * onUserLoaded builds the three tabs only once a user arrives, reading any push extras from the
 * launching intent to pick and refresh a tab. onBackendUpgradeRequired blocks the screen with a
 * dialog, and onLoggedOut replaces the task with the pre-login screen. Messages appear as
 * snackbars anchored on the pager, and the options menu leads to the profile, the licenses or
 * log-out.
 */
package com.callazo.carimbaai;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.callazo.carimbaai.card.CardListFragment;
import com.callazo.carimbaai.login.PreLoginActivity;
import com.callazo.carimbaai.reward.RewardListFragment;
import com.callazo.carimbaai.store.StoreListFragment;
import com.callazo.carimbaai.user.MessageView;
import com.callazo.carimbaai.user.UserProfileActivity;
import com.callazo.carimbaai.util.AlertDialogFragment;
import com.parse.ParseUser;

/**
 * Main screen: the store, card and reward lists as tabs, shown once a user is logged in. Opened
 * from a notification, it shows that push type's list, refreshed.
 */
public class CarimbaAiActivity extends AppCompatActivity implements LoginPresenter.LoginView,
        MessageView {

    /**
     * Created in onCreate and detached in onDestroy; the menu's log-out also goes through it.
     */
    private LoginPresenter presenter;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pager = (ViewPager) findViewById(R.id.pager);
        presenter = new LoginPresenter();
        // Attached before start is called, and detached again in onDestroy with the same instance.
        presenter.attachView(this);
        presenter.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView(this);
    }

    @Override
    public void onUserLoaded(ParseUser user) {
        // The push extras count only when isFromPushNotification is set. A plain launch gives type
        // 0, so no tab is forced and no list is refreshed. Example: a push of type 3 makes the
        // rewards fragment refresh and selects tab 2.
        Intent intent = getIntent();
        // Push types: 1 cards, 2 and 3 rewards.
        final int pushType = intent.getBooleanExtra("isFromPushNotification", false) ?
                intent.getIntExtra("com.callazo.carimbaai.push.TYPE", 0) : 0;
        // Fixes the tab order and titles; getCount uses the array's length, so positions 0 to 2
        // map to stores, cards and rewards in getItem.
        final int[] titles = {R.string.tab_stores, R.string.tab_cards, R.string.tab_rewards};
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position past 1 falls to the rewards list. The flag passed to cards or
                // rewards is true only for the matching push type.
                switch (position) {
                    case 0:
                        return StoreListFragment.newInstance();
                    case 1:
                        return CardListFragment.newInstance(pushType == 1);
                    default:
                        return RewardListFragment.newInstance(pushType == 2 || pushType == 3);
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // Runs after setupWithViewPager so the tab strip follows the pager to the pushed list;
        // with type 0 the pager stays on stores.
        if (pushType == 1) {
            pager.setCurrentItem(1);
        } else if (pushType == 2 || pushType == 3) {
            pager.setCurrentItem(2);
        }
    }

    @Override
    public void onBackendUpgradeRequired() {
        // Modal and without buttons: this version cannot be used against the newer backend.
        AlertDialogFragment.newInstanceFull(getString(R.string.upgrade_required_title),
                getString(R.string.upgrade_required_text), 0, true, -1)
                .show(getSupportFragmentManager(), "upgrade_dialog");
    }

    @Override
    public void onLoggedOut() {
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the pre-login screen
        // cannot return here; finish ends this instance at once.
        Intent intent = new Intent(this, PreLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void showMessage(int messageId) {
        // Anchored on the pager, which exists from onCreate, so messages can show before the tabs
        // are built.
        Snackbar.make(pager, messageId, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showMessageWithAction(int messageId, View.OnClickListener clickListener) {
        // The action button always carries the settings label; only the listener varies.
        Snackbar.make(pager, messageId, Snackbar.LENGTH_LONG)
                .setAction(R.string.settings, clickListener)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_profile:
                startActivity(UserProfileActivity.createIntent(this));
                return true;
            case R.id.action_licenses:
                LicensesDialogFragment.newInstance().show(getSupportFragmentManager(), "licenses");
                return true;
            case R.id.action_logout:
                // Only asks the presenter; the screen itself is left only through onLoggedOut.
                presenter.logOut();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
