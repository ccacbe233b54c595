/*
 * Lets the user view and save the wallet id used for cashouts, driven entirely by the cashout data
 * cached in the Scorp singleton. onCreate refuses to build the screen without that cache;
 * otherwise initViews binds the views and click handling, and showScreen copies the wallet screen
 * texts and flags into them. Saving goes through a confirmation dialog, then a server request. On
 * success the new id is written back into the cache and the screen closes; otherwise an error
 * dialog is shown. Changes made to the shared cache here stay visible to any later reader of it.
 */
package com.lordavex.payment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lordavex.R;
import com.lordavex.activities.BaseActivity;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.GenericBooleanResponse;
import com.lordavex.network.responsemodels.cashoutdata.CashoutPaparaScreen;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;

public class CashoutPaparaActivity extends BaseActivity implements View.OnClickListener {
    //views
    private Toolbar toolbar;
    private TextView infoTextView;
    private TextView walletTextView;
    private TextInputLayout walletInputLayout;
    private EditText walletEditText;
    private Button saveWalletButton;
    private TextView notAMemberTextView;
    private Button downloadPaparaButton;
    private TextView emailTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without cached data showScreen would fail on its first read, so the activity shows a
        // generic error toast and closes before setting any layout.
        if (Scorp.getInstance().getCashoutData() == null) {
            Toast.makeText(this, R.string.error_warning, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setContentView(R.layout.activity_payment_papara_layout);
            initViews();
            showScreen();

            AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE,
                    AnalyticsHelper.ANALYTIC_CASHOUT_PAPARA_OPENED, null);
        }
    }

    /**
     * Fills every view from the cached wallet screen. The error on the input layout is set only
     * when the invalid flag is true and an error text exists, so a flagged id with no text shows
     * no error. The editable flag drives the input and the save button together, so a non-editable
     * id cannot be resubmitted from here. Both flags are unboxed, so the wallet object must carry
     * both.
     */
    private void showScreen() {
        CashoutPaparaScreen screen = Scorp.getInstance().getCashoutData().getCashoutPaparaScreen();
        infoTextView.setText(screen.getDescription());
        walletTextView.setText(screen.getWallet().getTitle());
        if (screen.getWallet().getWalletIdInvalid() && screen.getWallet().getWalletIdInvalidText() != null) {
            walletInputLayout.setError(screen.getWallet().getWalletIdInvalidText());
            walletInputLayout.setErrorEnabled(true);
        }
        walletEditText.setHint(screen.getWallet().getPlaceholder());
        walletEditText.setEnabled(screen.getWallet().getWalletIdEditable());
        saveWalletButton.setEnabled(screen.getWallet().getWalletIdEditable());
        // Because the text is set after the hint, the hint shows only when the cached wallet id is
        // null or empty.
        walletEditText.setText(screen.getWallet().getWalletId());
        notAMemberTextView.setText(screen.getNotRegisteredText());
        downloadPaparaButton.setText(screen.getDowloadAppButtonText());
        emailTextView.setText(screen.getFooterText());
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        infoTextView = (TextView) findViewById(R.id.txt_papara_info);
        walletTextView = (TextView) findViewById(R.id.txt_papara_wallet);
        walletInputLayout = (TextInputLayout) findViewById(R.id.edt_papara_wallet_textInputLayout);
        walletEditText = (EditText) findViewById(R.id.edt_papara_wallet);
        saveWalletButton = (Button) findViewById(R.id.btn_papara_wallet);
        notAMemberTextView = (TextView) findViewById(R.id.txt_not_a_member);
        downloadPaparaButton = (Button) findViewById(R.id.btn_papara_app);
        emailTextView = (TextView) findViewById(R.id.txt_papara_email);

        // Both buttons share this activity as their listener; onClick tells them apart by
        // comparing the clicked view with the stored fields.
        saveWalletButton.setOnClickListener(this);
        downloadPaparaButton.setOnClickListener(this);

        toolbar.setTitle(R.string.cashout_cashout);
    }

    @Override
    public void onClick(View view) {
        if (view == saveWalletButton) {
            AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE,
                    AnalyticsHelper.ANALYTIC_CASHOUT_SAVE_WALLET_TAPPED, null);
            new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.papara_save_confirmation))
                    .setPositiveButton(getResources().getString(R.string.agree), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    AnalyticsHelper.getInstance().logToDestination(CashoutPaparaActivity.this, AnalyticsHelper.LogDestination.FIREBASE,
                                            AnalyticsHelper.ANALYTIC_CASHOUT_SAVE_IAGREE_TAPPED, null);
                                    // Both flags are cleared in the cache before the request is
                                    // sent, so they stay cleared whatever the server answers, and
                                    // a later showWalletDialog call on this cache finds no alert.
                                    Scorp.getInstance().getCashoutData().getCashoutPaparaScreen().getWallet().setWalletIdInvalid(false);
                                    Scorp.getInstance().getCashoutData().getCashoutScreen().setPaparaInvalidWalletIdAlert(null);
                                    // The id is read when the user agrees, not when the save
                                    // button was tapped, and is kept final so the response
                                    // callback stores exactly the id that was sent.
                                    final String walletId = walletEditText.getText().toString();
                                    new ScorpApi().savePaparaWallet(CashoutPaparaActivity.this, walletId,
                                            new ScorpApi.GenericResponseListener() {
                                                @Override
                                                public void GenericResponseSuccess(String response) {
                                                    if (response != null) {
                                                        // The raw response is parsed into a
                                                        // GenericBooleanResponse. Success closes the screen.
                                                        // Otherwise the first server error message is shown
                                                        // if there is one, and a generic warning appears
                                                        // when there are no errors or no response at all.
                                                        GenericBooleanResponse data = new Gson().fromJson(response, GenericBooleanResponse.class);
                                                        if (data.success) {
                                                            // Caches the id that was sent, so reopening this
                                                            // screen shows the saved id.
                                                            Scorp.getInstance().getCashoutData().getCashoutPaparaScreen().getWallet().setWalletId(walletId);
                                                            Toast.makeText(CashoutPaparaActivity.this, getResources().getString(R.string.papara_iban_save), Toast.LENGTH_LONG).show();
                                                            finish();
                                                        } else if (data.errors != null && data.errors.size() > 0) {
                                                            DialogManager.getInstance().showMessageDialog(R.string.error, data.errors.get(0).error_message, CashoutPaparaActivity.this);
                                                        } else {
                                                            DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.error_warning, CashoutPaparaActivity.this);
                                                        }
                                                    } else {
                                                        DialogManager.getInstance().showAlertDialog(R.string.warning, R.string.error_warning, CashoutPaparaActivity.this);
                                                    }
                                                }

                                                @Override
                                                public void GenericResponseFailed() {

                                                }
                                            });
                                }
                            }
                    ).setNegativeButton(getResources().getString(R.string.cancel).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            AnalyticsHelper.getInstance().logToDestination(CashoutPaparaActivity.this, AnalyticsHelper.LogDestination.FIREBASE,
                                    AnalyticsHelper.ANALYTIC_CASHOUT_SAVE_CANCEL_TAPPED, null);
                            // Cancelling only closes the dialog; nothing in the cache or on the
                            // server changes.
                            dialog.cancel();
                        }
                    }).show();
        } else if (view == downloadPaparaButton) {
            AnalyticsHelper.getInstance().logToDestination(this, AnalyticsHelper.LogDestination.FIREBASE,
                    AnalyticsHelper.ANALYTIC_CASHOUT_DOWNLOAD_PAPARA_TAPPED, null);
            // Passes a fixed application package name to Utils.openAppPage together with this
            // activity.
            Utils.openAppPage(this, "com.mobillium.papara");
        }
    }

    @Override
    public String getCrashlyticsName() {
        return null;
    }
}
