/*
 * Asks the user once whether to allow anonymous messages and cannot be left with back. The screen
 * texts come from intent extras when all six are present, otherwise from the layout. Either button
 * logs an analytics event, disables itself, and sends the choice ("open" or "closed") through
 * ScorpApi. On success the cached profile is updated if it has chat privacy settings, the decision
 * is recorded as made, and the activity finishes. On failure the button is re-enabled.
 */
package com.lordavex.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lordavex.R;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.Profile;
import com.lordavex.utils.AnalyticsHelper;
import com.lordavex.utils.Scorp;
import com.lordavex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DecideAnonymousMessagesActivity extends BaseActivity {

    private Button yesButton;
    private Button noButton;

    private TextView titleView;
    private TextView shuffleInfo1View;
    private TextView shuffleInfo2View;
    private TextView shuffleInfo3View;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.getInstance().logToDestination(this,
                AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANONYMOUS_MESSAGES_DECISION_SCREEN_OPENED, null);
        setContentView(R.layout.activity_decide_anonymous_messages);
        bindViews();
        setClickListeners();
    }

    /**
     * Left empty so the user must answer with one of the two buttons.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Each listener logs its own analytics event before starting the request.
     */
    private void setClickListeners() {
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().logToDestination(DecideAnonymousMessagesActivity.this,
                        AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANONYMOUS_MESSAGES_YES_BUTTON_TAPPED, null);
                setAnonymousOpen();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().logToDestination(DecideAnonymousMessagesActivity.this,
                        AnalyticsHelper.LogDestination.FIREBASE, AnalyticsHelper.ANONYMOUS_MESSAGES_NO_BUTTON_TAPPED, null);
                setAnonymousClosed();
            }
        });
    }

    /**
     * Disables the button before the request so repeated taps cannot send duplicate updates. Each
     * exit path (success, failure, or an exception while building or sending) re-enables it.
     */
    private void setAnonymousClosed() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("privacy", "closed");
            noButton.setEnabled(false);
            new ScorpApi().updateAnonymousMessagePrivacy(this, new ScorpApi.GenericResponseListener() {
                @Override
                public void GenericResponseSuccess(String message) {
                    Profile profile = Scorp.getInstance().getProfile(DecideAnonymousMessagesActivity.this);
                    // The choice is stored locally only when the cached profile has privacy.chat;
                    // the decision is marked as made and the screen closed either way.
                    if (profile != null && profile.privacy != null && profile.privacy.chat != null) {
                        profile.privacy.chat.anonymous_message = "closed";
                        Scorp.getInstance().saveProfile(profile, DecideAnonymousMessagesActivity.this);
                    }
                    // Records that the decision was made even when the profile could not be
                    // updated locally, so the screen is not shown again for this reason.
                    Scorp.getInstance().setDecideAnonymousMessages(DecideAnonymousMessagesActivity.this, true);
                    finish();
                    noButton.setEnabled(true);
                }

                @Override
                public void GenericResponseFailed() {
                    noButton.setEnabled(true);
                }
            }, 1, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            noButton.setEnabled(true);
        }
    }

    /**
     * Mirrors setAnonymousClosed with "open", except that only a JSONException is caught here; any
     * other exception from the request propagates.
     */
    private void setAnonymousOpen() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("privacy", "open");
            yesButton.setEnabled(false);
            new ScorpApi().updateAnonymousMessagePrivacy(this, new ScorpApi.GenericResponseListener() {
                @Override
                public void GenericResponseSuccess(String message) {
                    Profile profile = Scorp.getInstance().getProfile(DecideAnonymousMessagesActivity.this);
                    if (profile != null && profile.privacy != null && profile.privacy.chat != null) {
                        profile.privacy.chat.anonymous_message = "open";
                        Scorp.getInstance().saveProfile(profile, DecideAnonymousMessagesActivity.this);
                    }
                    Scorp.getInstance().setDecideAnonymousMessages(DecideAnonymousMessagesActivity.this, true);
                    finish();
                    yesButton.setEnabled(true);
                }

                @Override
                public void GenericResponseFailed() {
                    yesButton.setEnabled(true);
                }
            }, 1, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            yesButton.setEnabled(true);
        }
    }

    private void bindViews() {
        yesButton = (Button) findViewById(R.id.btnAnonymousYes);
        Utils.tintButton(yesButton, ContextCompat.getColorStateList(this, R.color.emerald));

        noButton = (Button) findViewById(R.id.btnAnonymousNo);
        Utils.tintButton(noButton, ContextCompat.getColorStateList(this, R.color.colorAccent));

        titleView = (TextView) findViewById(R.id.tvTitle);
        shuffleInfo1View = (TextView) findViewById(R.id.tv_shuffleInfo_1);
        shuffleInfo2View = (TextView) findViewById(R.id.tv_shuffleInfo_2);
        shuffleInfo3View = (TextView) findViewById(R.id.tv_shuffleInfo_3);

        // The texts are replaced only when all six extras are present; if any one is missing,
        // every view keeps its layout text.
        if (getIntent() != null
                && getIntent().hasExtra("prompt")
                && getIntent().hasExtra("deny_button_text")
                && getIntent().hasExtra("title")
                && getIntent().hasExtra("footnote")
                && getIntent().hasExtra("allow_button_text")
                && getIntent().hasExtra("description")) {
            titleView.setText(getIntent().getExtras().getString("title"));
            shuffleInfo1View.setText(getIntent().getExtras().getString("description"));
            shuffleInfo2View.setText(getIntent().getExtras().getString("prompt"));
            shuffleInfo3View.setText(getIntent().getExtras().getString("footnote"));

            yesButton.setText(getIntent().getExtras().getString("allow_button_text"));
            noButton.setText(getIntent().getExtras().getString("deny_button_text"));
        }
    }

    /**
     * Returns no name for this screen.
     */
    @Override
    public String getCrashlyticsName() {
        return null;
    }
}
