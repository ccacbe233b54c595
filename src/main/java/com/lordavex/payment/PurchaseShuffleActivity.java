/*
 * Runs a screen where the user buys a timed boost through in-app billing, or watches the time left
 * while a boost is active. onCreate fetches the page data from the server. An active boost starts
 * a countdown. Otherwise the chain runs billing setup, an owned-inventory query, the server
 * product list, and a SKU detail query that prices and wires up to two purchase rows. A completed
 * purchase is validated by the server, consumed through IabHelper, then credited with consumeCoin,
 * whose success restarts the countdown. Callbacks stop once onDestroy has nulled iabHelper, and
 * productIds links each SKU to the server product id that every validation request needs.
 */
package com.lordavex.payment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.lordavex.R;
import com.lordavex.activities.BaseActivity;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.requestmodels.ValidatePurchaseRequest;
import com.lordavex.network.responsemodels.BoostPurchasePageResponse;
import com.lordavex.network.responsemodels.CoinPurchaseItem;
import com.lordavex.network.responsemodels.CoinPurchaseList;
import com.lordavex.network.responsemodels.ConsumeCoinResponse;
import com.lordavex.payment.util.IabHelper;
import com.lordavex.payment.util.IabResult;
import com.lordavex.payment.util.Inventory;
import com.lordavex.payment.util.Purchase;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.XORCrypt;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Purchase Shuffle Screen
 */
public class PurchaseShuffleActivity extends BaseActivity {
    public static String TAG = "PurchaseShuffleActivity";

    private Toolbar toolbar;

    private ImageView profilePhoto;
    private LinearLayout shuffleTextsLayout;
    private TextView titleText;
    private TextView descriptionText;
    private TextView purchase1Text;
    private TextView purchase2Text;
    private Button purchase1Button;
    private Button purchase2Button;
    private Button purchase3Button;

    /**
     * Shown while billing setup and product loading run, and hidden once the SKU detail callback
     * has filled the rows or a countdown starts.
     */
    private ProgressBar progressBar;

    // The helper object
    private IabHelper iabHelper;
    /**
     * The countdown currently running, if any; onDestroy cancels and clears it so its onFinish
     * cannot restart billing on a dead screen.
     */
    CountDownTimer shuffleTimer;
    /**
     * Kept from the first server response because the countdown's onTick reads its shuffle texts
     * on every tick.
     */
    BoostPurchasePageResponse purchasePage;
    /**
     * showProgressDialog dismisses any previous dialog first, so this field refers to at most one
     * open dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Maps a SKU to its formatted store price. While this is non-null, a new product list callback
     * does nothing. The countdown's onFinish sets it back to null so that the next billing setup
     * reloads the products.
     */
    HashMap<String, String> skuPrices;
    /**
     * Maps a SKU to the server's numeric product id. It is filled only in queryProducts, and every
     * ValidatePurchaseRequest built here looks the server id up in it.
     */
    HashMap<String, Integer> productIds;
    /**
     * Owned purchases from the first inventory query; consumePendingPurchases walks it to finish
     * purchases that were never consumed.
     */
    Inventory inventory;
    /**
     * Inventory returned by the detail query; after a consumption it supplies the price and
     * currency code for purchase analytics.
     */
    Inventory skuInventory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchaseshuffle);
        findViews();
        setupToolbar();
        // The page data arrives asynchronously, and the rest of the screen's flow (countdown or
        // billing) starts only from this callback.
        new ScorpApi().getBoostPurchaseData(this, new ScorpApi.BoostPurchasePageResponseListener() {
            @Override
            public void onBoostPurchaseDataLoaded(BoostPurchasePageResponse response) {
                // Stored before the page is shown because startCountdown's ticks read shuffle
                // texts from purchasePage.
                purchasePage = response;
                showPurchasePage(response);
            }
        });
    }

    private void setupToolbar() {
        toolbar.setTitle(getString(R.string.shuffle_purchase_boost_title));
        setSupportActionBar(toolbar);
    }

    private void findViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
        shuffleTextsLayout = (LinearLayout) findViewById(R.id.shuffle_texts_linearlayout);
        titleText = (TextView) findViewById(R.id.txt_title);
        descriptionText = (TextView) findViewById(R.id.txt_description);
        purchase1Text = (TextView) findViewById(R.id.txt_purchase1);
        purchase2Text = (TextView) findViewById(R.id.txt_purchase2);
        purchase1Button = (Button) findViewById(R.id.btn_purchase1);
        purchase2Button = (Button) findViewById(R.id.btn_purchase2);
        purchase3Button = (Button) findViewById(R.id.btn_purchase3);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private void showPurchasePage(BoostPurchasePageResponse response) {
        // The response can arrive after the activity is gone, so nothing is touched then. A null
        // response leaves the views as the layout defines them.
        if (isDestroyed() || response == null)
            return;

        // Picasso falls back to the dummy drawable both when no picture URL is given and when
        // loading the given one fails.
        if (response.profile_picture != null) {
            Picasso.with(this).load(response.profile_picture).error(R.drawable.profile_dummy).into(profilePhoto);
        } else {
            Picasso.with(this).load(R.drawable.profile_dummy).into(profilePhoto);
        }
        titleText.setText(response.informative_title);
        descriptionText.setText(response.informative_text);
        purchase1Button.setText(response.purchase_button_text);
        purchase2Button.setText(response.purchase_button_text);

        // An active boost only shows its countdown and never sets up billing. An inactive boost
        // goes straight to billing setup so the user can buy.
        if (response.boost_status.active) {
            // boost is active. Display remaining countdown
            startCountdown(response.boost_status.remaining_time);
        } else {
            // boost is inactive, should allow purchase
            initBilling();
        }
    }

    private void initBilling() {
        // Initialize Billing
        try {
            // A NullPointerException anywhere in setup is only logged to Crashlytics, and the
            // screen stays as it is.
            startIabSetup();
        } catch (NullPointerException ex) {
            Crashlytics.logException(ex);
        }
    }

    private void startIabSetup() {
        // The public key that IabHelper uses to verify purchase signatures is produced by
        // XORCrypt.decrypt from the numeric table held by the Scorp singleton.
        String publicKey = XORCrypt.decrypt(Scorp.getInstance().getNumericTable());
        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        iabHelper = new IabHelper(this, publicKey);

        // Debug logging stays off.
        iabHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // The progress bar stays visible until the SKU detail callback in queryProducts or
        // startCountdown hides it.
        progressBar.setVisibility(View.VISIBLE);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // A failed setup shows the billing message in a toast and closes the screen,
                // unless the activity is already destroyed.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    if (!isDestroyed()) {
                        Toast.makeText(PurchaseShuffleActivity.this, String.format("%s: %s", getString(R.string.cannot_purchase), result.getMessage()), Toast.LENGTH_LONG).show();
                        finish();
                    }
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null) {
                    // onDestroy nulls the helper, so a null here means the screen was torn down
                    // while setup ran.
                    if (!isDestroyed()) {
                        finish();
                    }
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // If the activity is destroyed or another helper operation is running, the
                // inventory query is skipped silently and the progress bar remains shown.
                if (isDestroyed()) return;
                if (iabHelper.isAsyncInProgress()) return;
                iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        dismissProgressDialog();
                        Log.d(TAG, "Query inventory finished.");

                        // Have we been disposed of in the meantime? If so, quit.
                        if (iabHelper == null) return;

                        // A failed inventory query closes the screen with a toast, so no purchase
                        // can start without a known inventory.
                        if (result.isFailure()) {
                            if (!isDestroyed()) {
                                Toast.makeText(PurchaseShuffleActivity.this, getString(R.string.cannot_purchase), Toast.LENGTH_LONG).show();
                                finish();
                            }
                            return;
                        }

                        Log.d(TAG, "Query inventory was successful.");

                        // Saved so consumePendingPurchases can later consume purchases that are
                        // owned but not yet consumed.
                        PurchaseShuffleActivity.this.inventory = inventory;

                        // queryProducts starts a second helper query, so it is requested only
                        // while no other async helper operation is running.
                        if (!isDestroyed() && !iabHelper.isAsyncInProgress()) {
                            queryProducts();
                        }

                        Log.d(TAG, "Initial inventory query finished; enabling main UI.");
                    }
                });
            }
        });
    }

    /**
     * Loads the product list from the server, fetches store details for those SKUs, fills at most
     * two purchase rows and then consumes leftover purchases. Calling it again after prices are
     * loaded has no effect.
     */
    private void queryProducts() {
        // get product ids
        new ScorpApi().getIapProducts(this, 1, new ScorpApi.GetIAPProductsListener() {
            @Override
            public void onIapProductsLoaded(final CoinPurchaseList response) {
                // skuPrices is null on the first run and after a countdown ends, and non-null only
                // once products have been priced.
                if (skuPrices == null) {
                    // fetch from billing
                    productIds = new HashMap<>();
                    for (CoinPurchaseItem item : response.products) {
                        // If two items share a SKU, the later item's product id wins.
                        productIds.put(item.product_sku, item.product_id);
                    }
                    final ArrayList<String> skus = new ArrayList<>();
                    for (CoinPurchaseItem item : response.products) {
                        skus.add(item.product_sku);
                    }
                    // query sku details for the products
                    iabHelper.queryInventoryAsync(true, skus,
                            new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                    skuPrices = new HashMap<>();
                                    for (String sku : skus) {
                                        // A SKU the store returns no details for gets no entry in
                                        // skuPrices.
                                        if (inventory != null && inventory.getSkuDetails(sku) != null)
                                            skuPrices.put(sku, inventory.getSkuDetails(sku).getPrice());
                                    }
                                    // All rows and the countdown button are hidden first, so only
                                    // the rows re-enabled below for active items remain visible.
                                    findViewById(R.id.lnl_purchase1).setVisibility(View.GONE);
                                    findViewById(R.id.lnl_purchase1_divider).setVisibility(View.GONE);
                                    findViewById(R.id.lnl_purchase2).setVisibility(View.GONE);
                                    findViewById(R.id.lnl_purchase2_divider).setVisibility(View.GONE);
                                    purchase3Button.setVisibility(View.GONE);
                                    // only show active ones
                                    final ArrayList<CoinPurchaseItem> activeItems = new ArrayList<>();
                                    // Only items flagged is_active are offered, in the order the
                                    // server lists them.
                                    for (CoinPurchaseItem item : response.products) {
                                        if (item.is_active) {
                                            activeItems.add(item);
                                        }
                                    }
                                    // Index 0 fills the first row and index 1 the second, and the
                                    // loop breaks at index 2. For active items A, B and C, the
                                    // rows show A and B and C is never offered.
                                    for (int k = 0; k < activeItems.size(); k++) {
                                        if (k == 0) {
                                            shuffleTextsLayout.setVisibility(View.VISIBLE);
                                            purchase1Text.setText(activeItems.get(k).product_value + "\n" + getString(R.string.only) + " " + skuPrices.get(activeItems.get(0).product_sku));
                                            View.OnClickListener purchase1Listener = new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Taps are ignored while any helper operation, such
                                                    // as a running purchase, is still in progress.
                                                    if (iabHelper.isAsyncInProgress()) {
                                                        return;
                                                    }
                                                    // The click handler reads the final activeItems list
                                                    // captured here, so the SKU is fixed when the rows
                                                    // are built.
                                                    launchPurchaseFlow(activeItems.get(0).product_sku);
                                                    AnalyticsHelper.getInstance().logToDestination(PurchaseShuffleActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_BOOST_PACKAGE_TAPPED, null);
                                                }
                                            };
                                            purchase1Button.setOnClickListener(purchase1Listener);
                                            findViewById(R.id.lnl_purchase1).setOnClickListener(purchase1Listener);
                                            findViewById(R.id.lnl_purchase1).setVisibility(View.VISIBLE);
                                            findViewById(R.id.lnl_purchase1_divider).setVisibility(View.VISIBLE);
                                        } else if (k == 1) {
                                            purchase2Text.setText(activeItems.get(k).product_value + "\n" + getString(R.string.only) + " " + skuPrices.get(activeItems.get(1).product_sku));
                                            View.OnClickListener purchase2Listener = new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (iabHelper.isAsyncInProgress()) {
                                                        return;
                                                    }
                                                    launchPurchaseFlow(activeItems.get(1).product_sku);
                                                    AnalyticsHelper.getInstance().logToDestination(PurchaseShuffleActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_BOOST_PACKAGE_TAPPED, null);
                                                }
                                            };
                                            purchase2Button.setOnClickListener(purchase2Listener);
                                            findViewById(R.id.lnl_purchase2).setOnClickListener(purchase2Listener);
                                            findViewById(R.id.lnl_purchase2).setVisibility(View.VISIBLE);
                                            findViewById(R.id.lnl_purchase2_divider).setVisibility(View.VISIBLE);
                                        } else
                                            break;
                                    }
                                    // Pending purchases are consumed only here, because
                                    // consumePendingPurchases needs productIds, which has just
                                    // been filled.
                                    consumePendingPurchases();
                                    skuInventory = inventory;
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                }
            }

            @Override
            public void onIapProductsFailed() {
                // If the server product list cannot be loaded, the screen closes.
                dismissProgressDialog();
                finish();
            }
        });

    }

    /**
     * Validates each owned in-app purchase with the server and, on success, consumes it through
     * consumeFinishedListener, which then credits it with consumeCoin. It does nothing until
     * iabHelper, inventory and productIds are all set.
     */
    private void consumePendingPurchases() {
        if (iabHelper != null && inventory != null && productIds != null) {
            // Only purchases of type "inapp" are considered; the owned SKUs are copied into a new
            // list before iterating.
            ArrayList<String> skuList = new ArrayList<>(inventory.getAllOwnedSkus("inapp"));
            for (final String sku : skuList) {
                final Purchase purchase = inventory.getPurchase(sku);
                if (purchase != null) {
                    // The server id comes from productIds by SKU, so an owned SKU missing from the
                    // current product list is sent with a null id.
                    ValidatePurchaseRequest request = new ValidatePurchaseRequest(purchase.getOriginalJson(), productIds.get(sku), purchase.getSignature());
                    new ScorpApi().validatePurchase(this, request, new ScorpApi.GenericResponseListener() {
                        @Override
                        public void GenericResponseSuccess(String response) {
                            Log.d(TAG, "We have Coins. Consuming it.");
                            iabHelper.consumeAsync(purchase, consumeFinishedListener);
                        }

                        @Override
                        public void GenericResponseFailed() {

                        }
                    });
                }
            }
        }
    }

    /**
     * Opens the store purchase flow for one SKU behind a non-cancelable progress dialog, which one
     * of the listeners later dismisses. Any NullPointerException is logged, shown as an error
     * toast, and closes the screen.
     */
    private void launchPurchaseFlow(String productId) {
        try {
            Bundle eventParams = new Bundle();
            eventParams.putString("productId", productId);
            showProgressDialog();
            Log.d(TAG, "Launching purchase flow for coin.");
            // Each launch sends a fresh random UUID as the developer payload.
            String payload = UUID.randomUUID().toString();
            iabHelper.launchPurchaseFlow(this, productId, 10001, purchaseFinishedListener, payload);
        } catch (NullPointerException ex) {
            Crashlytics.logException(ex);
            Toast.makeText(this, R.string.error_warning, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Handles a finished purchase by sending it to the server for validation. Only a validated
     * "inapp" purchase is consumed, which continues in consumeFinishedListener; any other item
     * type only closes the progress dialog.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) {
                dismissProgressDialog();
                return;
            }

            if (result.isFailure()) {
                // A failure with response -1005 shows no message, but like every other failure it
                // still closes the dialog and logs a failed-purchase event.
                if (result.getResponse() != -1005) {
                    showMessage(getString(R.string.cannot_purchase) + " " + result.getMessage());
                }
                dismissProgressDialog();
                AnalyticsHelper.getInstance().logToDestination(PurchaseShuffleActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_BOOST_PACKAGE_PURCHASE_FAILED, null);
                return;
            }

            // Consumption starts only from the success callback of this validation request, so a
            // purchase the server rejects is never consumed here.
            ValidatePurchaseRequest request = new ValidatePurchaseRequest(purchase.getOriginalJson(), productIds.get(purchase.getSku()), purchase.getSignature());
            new ScorpApi().validatePurchase(PurchaseShuffleActivity.this, request, new ScorpApi.GenericResponseListener() {
                @Override
                public void GenericResponseSuccess(String response) {
                    if (purchase.getItemType().equals("inapp")) {
                        iabHelper.consumeAsync(purchase, consumeFinishedListener);
                    } else {
                        // subscription validated
                        dismissProgressDialog();
                    }
                }

                @Override
                public void GenericResponseFailed() {
                    // When validation fails, the user sees a message and the purchase stays
                    // unconsumed.
                    showMessage(getString(R.string.couldnt_transfer_coins));
                    dismissProgressDialog();
                    AnalyticsHelper.getInstance().logToDestination(PurchaseShuffleActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_BOOST_PACKAGE_PURCHASE_FAILED, null);
                }
            });
        }

    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(final Purchase purchase, IabResult result) {
            // Reached both from a new purchase and from consumePendingPurchases; in both cases the
            // server is told about the consumption through consumeCoin.
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) {
                dismissProgressDialog();
                return;
            }

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                // transfer the purchase to the server
                new ScorpApi().consumeCoin(PurchaseShuffleActivity.this, new ValidatePurchaseRequest(purchase.getOriginalJson(), productIds.get(purchase.getSku()), purchase.getSignature()), new ScorpApi.ConsumeCoinListener() {
                    @Override
                    public void onConsumeCoinSuccess(ConsumeCoinResponse response) {
                        // A null reply ends here with no message; the progress dialog has already
                        // been closed.
                        if (response == null) {
                            return;
                        }
                        if (response.success) {
                            // A now-active boost replaces the purchase rows with the countdown and
                            // broadcasts "shuffle_purchased" for other components to react to.
                            if (response.boost_status.active) {
                                startCountdown(response.boost_status.remaining_time);
                                sendBroadcast(new Intent("shuffle_purchased"));
                            }
                            AnalyticsHelper.getInstance().logToDestination(PurchaseShuffleActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_BOOST_PACKAGE_PURCHASED, null);
                            Toast.makeText(PurchaseShuffleActivity.this, getResources().getString(R.string.purchase_boost_success), Toast.LENGTH_LONG).show();
                            // Price analytics are sent only when the detail inventory holds
                            // details for this SKU; otherwise only the Firebase event and the
                            // toast happen.
                            if (skuInventory != null && skuInventory.getSkuDetails(purchase.getSku()) != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("currency", skuInventory.getSkuDetails(purchase.getSku()).getPriceCurrencyCode());
                                // Store prices come in micros, so 4990000 micros divided by
                                // 1000000f gives 4.99.
                                bundle.putFloat("price", skuInventory.getSkuDetails(purchase.getSku()).getPriceAmountMicros() / 1000000f);
                                AnalyticsHelper.getInstance().logToDestination(PurchaseShuffleActivity.this, AnalyticsHelper.LogDestination.FACEBOOK, AnalyticsHelper.GENERIC_INAPP_PURCHASE, bundle);
                                PurchaseEvent purchaseItem = new PurchaseEvent();
                                purchaseItem.putItemId(String.valueOf(productIds.get(purchase.getSku())));
                                purchaseItem.putItemPrice(BigDecimal.valueOf(bundle.getFloat("price")));
                                purchaseItem.putCurrency(Currency.getInstance(bundle.getString("currency")));
                                Answers.getInstance().logPurchase(purchaseItem);
                            }
                        } else {
                            // The first server error message is shown when one is present;
                            // otherwise the generic boost-transfer warning is shown.
                            if (response.errors != null && response.errors.size() > 0 && response.errors.get(0).error_message != null) {
                                // server returns an error message. Show it
                                DialogManager.getInstance().showMessageDialog(R.string.error, response.errors.get(0).error_message, PurchaseShuffleActivity.this);
                            } else {
                                // server didn't return an error. Show default one
                                DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.couldnt_transfer_boost, PurchaseShuffleActivity.this);
                            }
                            AnalyticsHelper.getInstance().logToDestination(PurchaseShuffleActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_BOOST_PACKAGE_PURCHASE_FAILED, null);
                        }
                    }

                    @Override
                    public void onConsumeCoinFailed() {
                        DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.couldnt_transfer_boost, PurchaseShuffleActivity.this);
                        AnalyticsHelper.getInstance().logToDestination(PurchaseShuffleActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_BOOST_PACKAGE_PURCHASE_FAILED, null);
                    }
                });
            } else {
                // A failed store consumption never reaches the server, so no boost is credited.
                showMessage(getString(R.string.couldnt_transfer_boost));
                AnalyticsHelper.getInstance().logToDestination(PurchaseShuffleActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_BOOST_PACKAGE_PURCHASE_FAILED, null);
            }
            // This runs right after the consumeCoin request is sent, not after its reply, so the
            // dialog closes before the server answers.
            dismissProgressDialog();
        }
    };

    /**
     * Hides the purchase rows and the progress bar and turns the third button into a live
     * countdown of the boost's remaining seconds. When the countdown ends, the purchase flow
     * reloads.
     */
    void startCountdown(final int countdownSeconds) {
        findViewById(R.id.lnl_purchase1).setVisibility(View.GONE);
        findViewById(R.id.lnl_purchase1_divider).setVisibility(View.GONE);
        findViewById(R.id.lnl_purchase2).setVisibility(View.GONE);
        findViewById(R.id.lnl_purchase2_divider).setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        purchase3Button.setVisibility(View.VISIBLE);
        // Seconds become milliseconds with one tick per second; for example, 90 remaining seconds
        // gives a 90000 ms timer.
        shuffleTimer = new CountDownTimer(countdownSeconds * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into whole minutes and leftover seconds. For 125000 ms
                // that is 2 minutes and 125 − 120 = 5 seconds, shown as "02:05" plus the minutes
                // label.
                String inTime = String.format(Locale.getDefault(), "%02d:%02d %s",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)), getString(R.string.time_minutes));
                // Depends on purchasePage, which onCreate's callback sets before any countdown can
                // start.
                purchase3Button.setText(purchasePage.shuffle_started_text + "\n" + purchasePage.remaining_time_text + ": " + inTime);

            }

            @Override
            public void onFinish() {
                purchase1Button.setVisibility(View.GONE);
                purchase2Button.setVisibility(View.GONE);
                purchase3Button.setVisibility(View.GONE);
                // Clearing skuPrices lets the new queryProducts run rebuild the rows; initBilling
                // then creates a fresh helper and repeats the setup chain.
                skuPrices = null;
                initBilling();
            }

        }.start();
    }

    void showProgressDialog() {
        // Any open dialog is closed first, so repeated calls never stack dialogs.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this);
        // Non-cancelable, so the dialog stays until a billing or server callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    void dismissProgressDialog() {
        try {
            // Any exception from dismissing is printed and swallowed, so callers can call this at
            // any time, even with no dialog open.
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void showMessage(String message) {
        showAlertDialog(message);
    }

    void showAlertDialog(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        // The neutral button has no listener, so it only closes the dialog.
        bld.setNeutralButton(getResources().getString(R.string.confirm), null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Before setup or after onDestroy there is no helper, and the result is then not forwarded
        // to the superclass either.
        if (iabHelper == null)
            return;

        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing... (or debug)

            super.onActivityResult(requestCode, resultCode, data);
        } else {
            // The helper recognized the result as its purchase flow and passed it to
            // purchaseFinishedListener.
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
        try {
            // Disposing and nulling the helper makes every pending billing callback see null and
            // stop. Exceptions from dispose are ignored.
            if (iabHelper != null) {
                iabHelper.dispose();
                iabHelper = null;
            }
        } catch (Exception e) {
        }

        // Cancelling stops onFinish from calling initBilling after the screen is gone.
        if (shuffleTimer != null) {
            shuffleTimer.cancel();
            shuffleTimer = null;
        }
    }

    @Override
    public String getCrashlyticsName() {
        return null;
    }
}
