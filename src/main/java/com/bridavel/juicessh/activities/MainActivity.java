/*
 * Builds the home screen as a list of cards, each tagged with a numeric id that onItemClick maps
 * to a screen or to the FAQ page; the quick-connect card handles its own taps. onPinCancelled
 * rebuilds the cards, then uses a Handler to schedule a pager refresh and a subscription check,
 * and registers for push on a separate thread. AppSettings flags and the outcome of the session
 * decide which optional cards appear. Extras for a cloud sync or a crash report are acted on when
 * the activity is first created, and sync extras are also acted on in onNewIntent.
 */
package com.bridavel.juicessh.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bridavel.ApiRequest;
import com.bridavel.AppSettings;
import com.bridavel.CardListAdapter;
import com.bridavel.FrequentlyUsedPagerAdapter;
import com.bridavel.PurchaseVerifier;
import com.bridavel.SessionManager;
import com.bridavel.juicessh.R;
import com.bridavel.juicessh.controllers.ExceptionHandler;
import com.bridavel.juicessh.models.Config;
import com.bridavel.juicessh.models.User;
import com.bridavel.juicessh.services.BillingService;
import com.bridavel.juicessh.services.CloudSync;
import com.bridavel.juicessh.services.PushNotification;
import com.bridavel.juicessh.views.CardListItem;
import com.bridavel.juicessh.views.ListviewSafeViewPager;
import com.bridavel.util.QuickConnectPrompt;
import com.bridavel.util.SessionedActivity;

public class MainActivity extends SessionedActivity implements CardListItem.OnClickListener {

    public ListView cardList;
    public CardListAdapter cardAdapter;
    /**
     * Replaced by every buildCards, so the delayed refresh in onPinCancelled acts on the pager
     * from the latest build.
     */
    public FrequentlyUsedPagerAdapter pagerAdapter;
    /**
     * Connected after a delay in onPinCancelled and disconnected in onStop.
     */
    public final BillingService billingService = new BillingService(this);

    @Override
    public void onItemClick(int id) {
        // Ids 0 and 1 do nothing here: the quick-connect card has its own listener and the
        // frequently-used card is given none.
        switch (id) {
        case 2:
            // support
            startActivity(new Intent(this, AddressBookActivity.class));
            break;

        case 3:
            // plugins
            startActivity(new Intent(this, PluginsActivity.class));
            break;

        case 4:
            // purchase sync
            startActivity(new Intent(this, PurchaseActivity.class));
            break;

        case 5:
            // sync
            startActivity(new Intent(this, ManageCloudSyncActivity.class));
            break;

        case 6:
            // team share
            startActivity(new Intent(this, TeamShareActivity.class));
            break;

        case 7:
            // settings
            startActivity(new Intent(this, SettingsActivity.class));
            break;

        case 8:
            // faq
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://appvendor.example/faq"));
            startActivity(i);
            break;

        case 9:
            // bookclub
            startActivity(new Intent(this, BookclubActivity.class));
            break;
        }
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        setContentView(R.layout.activity_main);
        this.cardList = (ListView) findViewById(R.id.listview);

        this.cardAdapter = new CardListAdapter();
        cardList.setAdapter(cardAdapter);

        // A cold start from the sync notification or from the crash restart carries its extras here;
        // a recreated activity, or one relaunched from recents, has handled them already.
        if (savedInstanceState == null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            handleCloudSyncExtra(getIntent().getExtras());
            handleCrashExtras(getIntent());
        }
    }

    /**
     * Reports the crash that ExceptionHandler restarted the app with (extras "stacktrace" etc.).
     */
    public void handleCrashExtras(Intent intent) {
        // Nothing is reported unless "stacktrace" is present, and any integer extra that is
        // missing reaches reportCrash as -1.
        if (intent == null || !intent.hasExtra("stacktrace"))
            return;

        ExceptionHandler.reportCrash(intent.getStringExtra("message"), intent.getStringExtra("class"),
                intent.getStringExtra("stacktrace"), intent.getStringExtra("file"), intent.getStringExtra("method"),
                intent.getIntExtra("line", -1), intent.getStringExtra("device"), intent.getIntExtra("version", -1),
                intent.getIntExtra("android", -1), this);
    }

    @Override
    public void onPinCancelled() {
        // This must run first, because it assigns the pagerAdapter that the delayed runnable
        // dereferences.
        this.buildCards();

        // refresh the frequently used pager shortly after building the cards
        Handler h = new Handler();
        // Both delayed tasks go on the same Handler, bound to the calling thread's looper, so the
        // refresh at 100 ms comes before the billing check at 200 ms.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.refresh();

            }
        }, 100);

        // Push registration runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PushNotification.registerPush(MainActivity.this);
            }
        }).start();

        // re-check for subscriptions after a slight delay
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                // checkSubscriptions is called only from onConnected, once the service is bound; a
                // BillingException is printed and otherwise ignored.
                billingService.connect(new BillingService.OnServiceConnectedListener() {
                    @Override
                    public void onConnected() {
                        try {
                            billingService.checkSubscriptions();
                        } catch (BillingService.BillingException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        }, 200);
    }

    public void addAccountCards() {
        // Called only from the session callback when the user has an active purchase; card id 5
        // opens ManageCloudSyncActivity and id 6 opens TeamShareActivity.
        if (AppSettings.getInstance().isCloudSyncEnabled()) {
            // sync
            CardListItem syncButton = new CardListItem(this, 5);
            syncButton.setItemClickListener(this);
            syncButton.setTitle(getString(R.string.syncbutton));

            // The AppSettings flag decides whether the card exists at all, and the stored
            // "cloudsync:enabled" config only chooses the subtitle: the last sync summary or the
            // unconfigured notice.
            if (Config.getBoolean(MainActivity.this, "cloudsync:enabled")) {
                syncButton.setSubtitle(CloudSync.getLastSyncSummary(MainActivity.this));
            } else {
                syncButton.setSubtitle(getString(R.string.unconfigured_sync_message));
            }
            syncButton.showTextResource(2131820932);
            this.cardAdapter.addCard(syncButton);
        }

        if (AppSettings.getInstance().isTeamShareEnabled()) {
            CardListItem teamShareButton = new CardListItem(this, 6);
            teamShareButton.setItemClickListener(this);

            teamShareButton.setTitle(getString(R.string.teamshare));
            teamShareButton.setSubtitle(getString(R.string.teamshare_summary));

            teamShareButton.showTextResource(2131821007);
            this.cardAdapter.addCard(teamShareButton);
        }

    }

    /**
     * Card id 4 leads to PurchaseActivity; this card is added when the session has no active
     * purchase or fails.
     */
    public void addSignInCard() {
        CardListItem loginButton = new CardListItem(this, 4);
        loginButton.setItemClickListener(this);
        loginButton.setTitle(getString(R.string.sign_in));
        loginButton.setSubtitle(getString(R.string.sign_in_summary));
        loginButton.showTextResource(2131821162);
        this.cardAdapter.addCard(loginButton);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // For an intent delivered to a running activity only the sync extra is checked, since
        // crash extras are handled only in setupContent.
        handleCloudSyncExtra(intent.getExtras());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the connect scheduled in onPinCancelled.
        billingService.disconnect();
    }

    public void fetchBookclub(final CardListItem bookclubCard) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // nothing to fetch while the list is already flagged as new
        if (preferences.getBoolean("bookclub:new", false)) {
            return;
        }

        // The Handler is bound to the calling thread's looper, so a changed list is saved and
        // flagged on that thread.
        Handler h = new Handler();

        ApiRequest bookclubRequest = new ApiRequest();
        // The header carries the country code of the current locale.
        bookclubRequest.addHeader("requested-location", getResources().getConfiguration().locale.getCountry());
        // The base URL comes from the "app.api.url" system property when it is set, and from the
        // built-in default otherwise.
        bookclubRequest.getWithContext(this, System.getProperty("app.api.url", "https://api.appvendor.example") + "/bookclub", null, new BookclubListHandler(this, preferences, h));
    }

    public void buildCards() {
        // Clearing first lets this run on every onPinCancelled without adding the cards twice.
        this.cardAdapter.clearCards();

        // add the quickconnect card
        CardListItem qcButton = new CardListItem(this, 0);
        qcButton.setItemClickListener(new CardListItem.OnClickListener() {
            @Override
            public void onItemClick(int id) {
                final QuickConnectPrompt prompt = new QuickConnectPrompt(MainActivity.this, new QuickConnectPrompt.QuickConnectPromptListener() {

                    @Override
                    public void onConnect(Uri uri, boolean save) {

                        // The chosen URI becomes the intent data, and the save choice travels as
                        // the "save" extra.
                        Intent i = new Intent(MainActivity.this, TerminalEmulatorActivity.class);
                        i.setData(uri);
                        i.putExtra("save", save);
                        startActivity(i);
                    }

                    @Override
                    public void onCancel() {
                    }

                });

                // The prompt is shown only while the activity is not finishing, so a tap that
                // lands during shutdown does nothing.
                if (!isFinishing()) {
                    prompt.show();
                }
            }
        });
        qcButton.setTitle(getString(R.string.quick_connect));
        qcButton.setSubtitle(getString(R.string.quick_connect_summary));
        qcButton.showTextResource(2131820896);
        this.cardAdapter.addCard(qcButton);

        // frequently used
        CardListItem frequentlyUsedCard = new CardListItem(this, 1);
        frequentlyUsedCard.setTitle(getString(R.string.frequently_used_title));
        frequentlyUsedCard.setSubtitle(getString(R.string.frequently_used_overflow_text));
        frequentlyUsedCard.showTextResource(2131821124);

        // create our viewpager for this card
        ListviewSafeViewPager container = new ListviewSafeViewPager(this);
        container.setTag("frequentlyUsedPager");
        this.pagerAdapter = new FrequentlyUsedPagerAdapter(this, container, 3);
        container.setAdapter(this.pagerAdapter);
        // The pager height comes from the adapter's page height, so the card is sized to whatever
        // that adapter reports.
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pagerAdapter.getPageHeight()));

        // The pager replaces the card's default content; after that the side padding is zeroed and
        // the bottom padding halved with integer division, e.g. 15 becomes 7.
        frequentlyUsedCard.replaceContent(container);

        // half padding from pager
        frequentlyUsedCard.getContainer().setPadding(0, frequentlyUsedCard.getContainer().getPaddingTop(), 0, frequentlyUsedCard.getContainer().getPaddingBottom() / 2);
        this.cardAdapter.addCard(frequentlyUsedCard);

        // support
        CardListItem shareCard = new CardListItem(this, 2);
        shareCard.setItemClickListener(this);

        shareCard.setTitle(getString(R.string.support_and_contact));
        shareCard.setSubtitle(getString(R.string.support_summary));

        shareCard.showTextResource(2131821004);
        this.cardAdapter.addCard(shareCard);

        // sync / team share card
        SessionManager.ensureSession(this, new SessionManager.SessionCallback() {

            // This callback decides between the account cards and the sign-in card, and a failed
            // session also gives the sign-in card.
            @Override
            public void onSuccess(User user) {
                super.onSuccess(user);
                if (PurchaseVerifier.hasActivePurchase(user)) {
                    addAccountCards();
                } else {
                    addSignInCard();
                }
            }

            @Override
            public void onError(String error) {
                super.onError(error);
                addSignInCard();
            }
        });

        // settings
        CardListItem settingsCard = new CardListItem(this, 7);
        settingsCard.setItemClickListener(this);

        settingsCard.setTitle(getString(R.string.settings));
        settingsCard.setSubtitle(getString(R.string.settings_summary));

        settingsCard.showTextResource(2131820938);
        this.cardAdapter.addCard(settingsCard);

        CardListItem faqCard = new CardListItem(this, 8);
        faqCard.setItemClickListener(this);

        faqCard.setTitle(getString(R.string.faq));
        faqCard.setSubtitle(getString(R.string.faq_summary));

        faqCard.showTextResource(2131821084);
        this.cardAdapter.addCard(faqCard);

        // The plugin and bookclub cards appear only when their AppSettings flags are on, and both
        // start with the badge hidden.
        if (AppSettings.getInstance().isPluginsEnabled()) {
            CardListItem pluginCard = new CardListItem(this, 3);
            pluginCard.setItemClickListener(this);

            pluginCard.setTitle(getString(R.string.plugins));
            pluginCard.setSubtitle(getString(R.string.manage_plugins_summary));
            pluginCard.showTextResource(2131821082);
            pluginCard.setBadgeVisible(false);
            this.cardAdapter.addCard(pluginCard);
        }

        if (AppSettings.getInstance().isBookclubEnabled(this)) {
            CardListItem bookclubCard = new CardListItem(this, 9);
            bookclubCard.setItemClickListener(this);

            bookclubCard.setTitle(getString(R.string.bookclub_available_books));
            bookclubCard.setSubtitle(getString(R.string.bookclub_available_books_summary));
            bookclubCard.showTextResource(2131820897);
            bookclubCard.setBadgeVisible(false);
            this.cardAdapter.addCard(bookclubCard);

            // Requests the list as soon as the card is added; fetchBookclub returns at once while
            // "bookclub:new" is set.
            fetchBookclub(bookclubCard);
        }
    }

    public void handleCloudSyncExtra(Bundle extras) {
        if (extras == null)
            return;

        if (extras.getBoolean("cloudsync", false)) {
            CloudSync.startSync(this);

            // getExtras hands back a copy of the extras, so the key is removed from the copy and
            // also from the activity's stored intent; a later read of getIntent no longer finds
            // it.
            extras.remove("cloudsync");
            getIntent().removeExtra("cloudsync");
        }

    }

}
