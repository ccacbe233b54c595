/*
 * Content-group selection screen: tapping continue sends the JSON held by the embedded
 * ContentFragment through ScorpApi.updateContentGroup while a HUD is shown. Success hides the
 * fragment's loading view and opens the home or friends screen; failure hides the loading view and
 * dismisses the HUD, so the user can tap again.
 */
package com.lordavex.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lordavex.R;
import com.lordavex.fragments.ContentFragment;
import com.lordavex.network.ScorpApi;
import com.lordavex.utils.DialogManager;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Navigator;

import org.json.JSONObject;

public class ContentGroupActivity extends BaseActivityWithProgress {

    private Toolbar toolbar;
    private View descriptionButton;
    private View continueButton;
    private ContentFragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_group);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_content_group);
        toolbar.setVisibility(View.VISIBLE);
        descriptionButton = findViewById(R.id.lytDescriptionButton);

        continueButton = findViewById(R.id.btnContinue);
        // The lookup relies on the layout set above; the continue handler later reads
        // contentGroupJson from this fragment.
        contentFragment = (ContentFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectContentGroup();
            }
        });
    }

    private void selectContentGroup(){
        DialogManager.getInstance().showHud(ContentGroupActivity.this);
        LogManager.getInstance().logCrash(getCrashlyticsName(), "SELECT_CONTENT_GROUP", this);
        // Read at tap time, so the request carries the fragment's state at the moment continue is
        // pressed.
        JSONObject jsonObject = contentFragment.contentGroupJson;

        ScorpApi scorpApi = new ScorpApi();
        scorpApi.updateContentGroup(this, new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String s) {
                LogManager.getInstance().logCrash(getCrashlyticsName(), "SELECT_CONTENT_GROUP/SUCCESS", ContentGroupActivity.this);
                contentFragment.loadingView.setVisibility(View.GONE);

                Navigator.getInstance().openHomeOrFriends(ContentGroupActivity.this, false);
            }

            @Override
            public void GenericResponseFailed() {
                LogManager.getInstance().logCrash(getCrashlyticsName(), "SELECT_CONTENT_GROUP/FAILED", ContentGroupActivity.this);
                contentFragment.loadingView.setVisibility(View.GONE);

                DialogManager.getInstance().dismissHud();
            }
        }, jsonObject);
    }

    @Override
    public String getCrashlyticsName() {
        return "CONTENT_GROUP_ACTIVITY";
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
