/*
 * Shows the user's gift income screen. On creation it lays out the views and asks the server for
 * cashout data. On success it caches that data in the Scorp singleton, fills the texts from it and
 * may raise a dialog about an invalid wallet id. Every view update reads the cached data rather
 * than the response itself, so the same data drives this screen and the screens it opens. The
 * withdraw button and onResume both do nothing until that cache is filled.
 */
package com.lordavex.payment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lordavex.R;
import com.lordavex.activities.BaseActivity;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.cashoutdata.CashoutData;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.Scorp;

public class CashoutActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView firstTextView;
    private TextView firstDescTextView;
    private TextView secondTextView;
    private TextView secondDescTextView;
    private Button withdrawMoneyButton;

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.gift_income);

        firstTextView = (TextView) findViewById(R.id.cashout_first_textview);
        firstDescTextView = (TextView) findViewById(R.id.cashout_first_desc_textview);
        secondTextView = (TextView) findViewById(R.id.cashout_second_textview);
        secondDescTextView = (TextView) findViewById(R.id.cashout_second_desc_textview);
        withdrawMoneyButton = (Button) findViewById(R.id.cashout_withdraw_money_button);
        // Taps are ignored until the fetch has cached cashout data; only then is the tap logged
        // and the value list screen started.
        withdrawMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Scorp.getInstance().getCashoutData() != null) {
                    AnalyticsHelper.getInstance().logToDestination(CashoutActivity.this, AnalyticsHelper.LogDestination.FIREBASE,
                            AnalyticsHelper.ANALYTIC_CASHOUT_WITHDRAWMONEY_TAPPED, null);
                    Intent intent = new Intent(CashoutActivity.this, CashoutValueListActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public String getCrashlyticsName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashout);
        initViews();
        // The request is asynchronous, so the views keep their layout texts until onSuccess runs,
        // and onFailure leaves them as they are.
        new ScorpApi().getCashoutData(this, new ScorpApi.GetCashoutDataListener() {
            @Override
            public void onFailure() {

            }

            @Override
            public void onSuccess(CashoutData cashoutData) {
                // Caching comes first because updateViews and showWalletDialog both read the data
                // back from the singleton, not from the parameter.
                Scorp.getInstance().setCashoutData(cashoutData);
                updateViews();
                showWalletDialog();
            }
        });
        AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE,
                AnalyticsHelper.ANALYTIC_CASHOUT_MAIN_OPENED, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the texts from whatever is cached when returning to this screen; the check
        // skips resumes that run before the fetch has returned, including the first one.
        if (Scorp.getInstance().getCashoutData() != null) {
            updateViews();
        }
    }

    /**
     * Shows a two-button dialog only when the cached cashout screen carries an invalid-wallet
     * alert text. The positive button logs the tap and opens the wallet editing screen; the
     * negative one logs and dismisses. The cached data's cashout screen must be non-null, since it
     * is read without a check.
     */
    private void showWalletDialog() {
        CashoutData data = Scorp.getInstance().getCashoutData();
        if (data != null && data.getCashoutScreen().getPaparaInvalidWalletIdAlert() != null) {
            DialogManager.getInstance().showTwoButtonDialog(data.getCashoutScreen().getPaparaInvalidWalletIdAlert(),
                    R.string.edit_profile_pic, R.string.cancel,
                    this, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            AnalyticsHelper.getInstance().logToDestination(CashoutActivity.this, AnalyticsHelper.LogDestination.FIREBASE,
                                    AnalyticsHelper.ANALYTIC_CASHOUT_INVWALLET_CHANGE_TAPPED, null);
                            Intent intent = new Intent(CashoutActivity.this, CashoutPaparaActivity.class);
                            startActivity(intent);
                        }
                    }, new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            AnalyticsHelper.getInstance().logToDestination(CashoutActivity.this, AnalyticsHelper.LogDestination.FIREBASE,
                                    AnalyticsHelper.ANALYTIC_CASHOUT_INVWALLET_CANCEL_TAPPED, null);
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Requires cached data whose cashout screen, notes and both gift points are non-null. Any
     * missing one throws.
     */
    private void updateViews() {
        CashoutData data = Scorp.getInstance().getCashoutData();

        TextView firstInfoTextView = (TextView) findViewById(R.id.cashout_desc_title_textview);
        firstInfoTextView.setText(data.getCashoutScreen().getNotes().getTitle());

        TextView firstInfoDescTextView = (TextView) findViewById(R.id.cashout_desc_info_textview);
        firstInfoDescTextView.setText(data.getCashoutScreen().getNotes().getBody());

        firstTextView.setText(data.getCashoutScreen().getActiveGiftPoints().getPoints());
        firstDescTextView.setText(data.getCashoutScreen().getActiveGiftPoints().getText());
        secondTextView.setText(data.getCashoutScreen().getTotalGiftPoints().getPoints());
        secondDescTextView.setText(data.getCashoutScreen().getTotalGiftPoints().getText());

        withdrawMoneyButton.setText(data.getCashoutScreen().getCashoutButtonText());
    }
}
