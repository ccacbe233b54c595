package com.lordavex.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.lordavex.R;
import com.lordavex.activities.BaseActivity;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.cashoutdata.CashoutData;
import com.lordavex.network.responsemodels.cashoutdata.WithdrawOption;
import com.lordavex.network.responsemodels.cashoutdata.WithdrawPaparaResponse;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.Scorp;

import java.util.ArrayList;

/**
 * Shows user credit summary and provides a RecyclerView which shows user withdraw options
 * When user selects an option, app checks if user has a wallet item
 * If a wallet item exists shows a "cancel/change" dialog
 * If a wallet item doesn't exist, proceeds with this withdraw option
 * If user doesn't have enough bucks (credits), app shows an error dialog
 */
public class CashoutValueListActivity extends BaseActivity
{
    private RecyclerView recyclerView;

    @Override
    public String getCrashlyticsName()
    {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requires cached cashout data with withdraw info. Without it the screen shows an error
        // toast and finishes.
        if (Scorp.getInstance().getCashoutData() == null || Scorp.getInstance().getCashoutData().getCashoutOptionsScreen() == null)
        {
            Toast.makeText(this, R.string.error_warning, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The layout must be set before updateSummaryViews, which looks up the summary TextViews
        // in it.
        setContentView(R.layout.activity_cashoutvaluelist);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.cashout_cashout);
        setSupportActionBar(toolbar);
        updateSummaryViews();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        // A missing link in the cached data chain is reported to Crashlytics instead of crashing.
        // The RecyclerView is then left without an adapter.
        try {
            setupOptionList();
        } catch (NullPointerException e) {
            Toast.makeText(this, R.string.error_warning, Toast.LENGTH_SHORT).show();
            Crashlytics.logException(e);
        }

        AnalyticsHelper.getInstance().logToDestination(CashoutValueListActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CASHOUT_RATINGS_OPENED, null);
    }

    /**
     * Find the data using withdrawOption array and pass them to the RecyclerView
     */
    private void setupOptionList()
    {
        CashoutValueAdapter adapter = new CashoutValueAdapter(Scorp.getInstance().getCashoutData().getCashoutOptionsScreen().getWithdrawOptions(), this);
        adapter.setOptionSelectedListener(new CashoutValueAdapter.OnOptionSelectedListener()
        {
            @Override
            public void onOptionSelected(final WithdrawOption option)
            {
                Bundle bundle = new Bundle();
                bundle.putInt("id",	option.getId());
                AnalyticsHelper.getInstance().logToDestination(CashoutValueListActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CASHOUT_WITHDRAWOPTION_TAPPED, bundle);

                final CashoutData cashoutData = Scorp.getInstance().getCashoutData();
                // A wallet message takes priority over the points check. While one is present, no
                // withdraw is attempted and the user can only change the wallet or cancel.
                if (cashoutData.getCashoutScreen().getPaparaInvalidWalletIdAlert() != null)
                {
                    DialogManager.getInstance().showTwoButtonDialog(cashoutData.getCashoutScreen().getPaparaInvalidWalletIdAlert(), R.string.edit_profile_pic, R.string.cancel, CashoutValueListActivity.this, new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            //Change Option
                            AnalyticsHelper.getInstance().logToDestination(CashoutValueListActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CASHOUT_INVWALLET_CHANGE_TAPPED, null);

                            // Unlike the no-account branch below, this opens the wallet screen
                            // without passing cashoutData.
                            Intent nextScreen = new Intent(CashoutValueListActivity.this, CashoutPaparaActivity.class);
                            startActivity(nextScreen);
                        }

                    }, new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                        {
                            //Cancel Option
                            AnalyticsHelper.getInstance().logToDestination(CashoutValueListActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CASHOUT_INVWALLET_CANCEL_TAPPED, null);
                            dialog.dismiss();
                        }

                    });
                }
                else
                {
                    // Equal values pass. For example, 500 active points can pay for an option
                    // costing 500.
                    if (cashoutData.getCashoutOptionsScreen().getActiveGiftPoints().getPointsInteger() >= option.getCost())
                    {
                        // A saved account needs a non-null, non-empty account number. Otherwise
                        // the user is sent to enter one first.
                        if (cashoutData.getCashoutPaparaScreen().getWallet().getWalletId() != null && !cashoutData.getCashoutPaparaScreen().getWallet().getWalletId().isEmpty())
                        {
                            //Saved papara account, try directly withdraw
                            ScorpApi scorpApi = new ScorpApi();
                            scorpApi.withdrawPapara(CashoutValueListActivity.this, option.getId(), new ScorpApi.WithdrawPaparaResponseListener()
                            {
                                @Override
                                public void onWithdrawResponse(WithdrawPaparaResponse data)
                                {
                                    // A null response or success == false leaves the cached points
                                    // unchanged and shows nothing. onWithdrawError does the same.
                                    if (data != null && data.success)
                                    {
                                        Toast.makeText(CashoutValueListActivity.this, data.success_message, Toast.LENGTH_LONG).show();

                                        // The balance is cached in two places, the options
                                        // screen and the cashout screen. Both are updated from
                                        // the response so they stay in agreement before the
                                        // summary is redrawn.
                                        Scorp.getInstance().getCashoutData().getCashoutOptionsScreen().setActiveGiftPoints(data.active_gift_points);
                                        Scorp.getInstance().getCashoutData().getCashoutScreen().getActiveGiftPoints().setPoints(data.active_gift_points.getPoints());
                                        Scorp.getInstance().getCashoutData().getCashoutScreen().getActiveGiftPoints().setPointsInteger(data.active_gift_points.getPointsInteger());

                                        updateSummaryViews();
                                    }
                                }

                                @Override
                                public void onWithdrawError()
                                {
                                }
                            });
                        }
                        else
                        {
                            //No saved papara account, request info
                            Intent nextScreen = new Intent(CashoutValueListActivity.this, CashoutPaparaActivity.class);
                            // CashoutData travels as an Intent extra, so it has to stay Parcelable
                            // or Serializable.
                            nextScreen.putExtra("cashoutData", cashoutData);
                            startActivity(nextScreen);
                        }
                    }
                    else
                    {
                        //Not enough Coins, show error
                        DialogManager.getInstance().showMessageDialog(R.string.warning, cashoutData.getCashoutOptionsScreen().getNotEnoughGiftPointsText(), CashoutValueListActivity.this);
                    }
                }
            }
        });
        // The listener is set before the adapter is attached, so no bound row can be tapped
        // without one.
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sets score texts using the CashoutData object
     */
    private void updateSummaryViews()
    {
        // Any null in the cached data closes the screen with an error toast. This also applies
        // when the method is called after a withdraw.
        try
        {
            CashoutData cashoutData = Scorp.getInstance().getCashoutData();

            TextView tvFirst = (TextView) findViewById(R.id.cashout_first_textview);
            tvFirst.setText(cashoutData.getCashoutOptionsScreen().getActiveGiftPoints().getPoints());

            TextView tvFirstDesc = (TextView) findViewById(R.id.cashout_first_desc_textview);
            tvFirstDesc.setText(cashoutData.getCashoutOptionsScreen().getGiftPointsText());

            TextView tvScore = (TextView) findViewById(R.id.cashout_second_textview);
            tvScore.setText(cashoutData.getCashoutOptionsScreen().getWithdrawCashText());

            TextView tvScoreDesc = (TextView) findViewById(R.id.cashout_second_desc_textview);
            tvScoreDesc.setText(cashoutData.getCashoutOptionsScreen().getGiftPointsText());
        }
        catch (NullPointerException e)
        {
            Toast.makeText(this, R.string.error_warning, Toast.LENGTH_SHORT).show();
            finish();
        }
    }


    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared before inflating so that repeated prepare calls do not add the items
        // twice.
        menu.clear();

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_cashout_list, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_wallet)
        {
            AnalyticsHelper.getInstance().logToDestination(CashoutValueListActivity.this, AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANALYTIC_CASHOUT_WALLET_BUTTON_TAPPED, null);

            Intent nextScreen = new Intent(CashoutValueListActivity.this, CashoutPaparaActivity.class);
            startActivity(nextScreen);
        }

        // The wallet item is still passed to super after handling. Other items are left entirely
        // to super.
        return super.onOptionsItemSelected(item);
    }

    /**
     * This adapter renders the withdraw options, each showing an amount of score and an amount of real money
     */
    static class CashoutValueAdapter extends RecyclerView.Adapter
    {
        private OnOptionSelectedListener listener;
        private ArrayList<WithdrawOption> options;
        private Context context;

        /**
         * Displays data at specific position
         * Called by RecyclerView
         * @param holder The ViewHolder which should be updated to represent the contents of the item at the given position in the data set.
         * @param position The position of the item within the adapter's data set.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Every row uses the same layout, so each holder is always a CashoutValueViewHolder.
            bindOption((CashoutValueViewHolder) holder, position);
        }

        /**
         * Creates a new view holder for option
         * Called by RecyclerView
         * @param parent The ViewGroup into which the new View will be added after it is bound to an adapter position.
         * @param viewType The view type of the new View.
         * @return A new ViewHolder that holds a View of the given view type.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createOptionViewHolder(parent, viewType);
        }

        public CashoutValueAdapter(ArrayList<WithdrawOption> options, Context ctx)
        {
            this.options = options;
            context = ctx;
        }

        /**
         * Sets the listener which will be triggered when user taps on an option
         * @param listener OnOptionSelectedListener instance
         */
        public void setOptionSelectedListener(OnOptionSelectedListener listener)
        {
            this.listener = listener;
        }

        /**
         * Creates a new CashoutValueViewHolder
         * @param parent The parent view object
         * @param viewType The view type of this ViewHolder
         * @return A new CashoutValueViewHolder
         */
        public CashoutValueViewHolder createOptionViewHolder(ViewGroup parent, int viewType)
        {
            // attachToRoot is false because RecyclerView adds the item view to the parent itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cashoutvalue_layout, parent, false);
            return new CashoutValueViewHolder(v);
        }

        /**
         * Sets texts and adds click listener for the option specified at position passed as the argument
         * @param viewHolder A CashoutValueViewHolder which holds the View defined in R.layout.item_cashoutvalue_layout layout file
         * @param position The position of the content that will be used to update this holder
         */
        public void bindOption(CashoutValueViewHolder viewHolder, final int position)
        {
            final WithdrawOption option = options.get(position);
            viewHolder.cashValueText.setText(option.getCash());
            viewHolder.scoreText.setText(option.getGiftPoints());
            // The option is captured per binding, so a recycled holder always reports the option
            // it was last bound to.
            viewHolder.rootLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    // Taps are ignored until a listener is set.
                    if (listener != null) {
                        listener.onOptionSelected(option);
                    }
                }
            });
        }
        /**
         * @return The total number of items which will be rendered in the RecyclerView
         */
        @Override
        public int getItemCount()
        {
            // options must not be null. An empty list renders no rows.
            return options.size();
        }

        /**
         * A listener interface for option selected event
         */
        public interface OnOptionSelectedListener {
            void onOptionSelected(WithdrawOption option);
        }

        /**
         * The view holder which represents one cashout option
         * This class holds all views used in R.layout.item_cashoutvalue_layout
         */
        public static class CashoutValueViewHolder extends RecyclerView.ViewHolder
        {
            TextView cashValueText, scoreText;
            RelativeLayout rootLayout;

            /**
             * Creates a CashoutValueViewHolder using the view passed as the argument
             * @param itemView The View which will be bound to this CashoutValueViewHolder
             */
            public CashoutValueViewHolder(View itemView)
            {
                super(itemView);

                cashValueText = (TextView) itemView.findViewById(R.id.cashout_cash_txtvalue);
                scoreText = (TextView) itemView.findViewById(R.id.cashout_score_txtvalue);
                // The root of item_cashoutvalue_layout with id rootView must be a RelativeLayout
                // for this cast to succeed.
                rootLayout = (RelativeLayout) itemView.findViewById(R.id.rootView);
            }
        }
    }
}
