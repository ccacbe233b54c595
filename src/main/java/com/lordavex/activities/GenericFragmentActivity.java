/*
 * General host that puts one of two fragments into the frame container, chosen by which key the
 * intent extras contain, under a toolbar that shows the logo instead of a title. Without extras it
 * finishes straight away.
 */
package com.lordavex.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lordavex.R;
import com.lordavex.fragments.FacebookFriendsFragment;
import com.lordavex.fragments.FeedSectionFragment;

public class GenericFragmentActivity extends BaseActivityWithProgress {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_generic_fragment_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(null);
        toolbar.setLogo(R.drawable.ic_scorp_logo);

        if (getIntent() != null && getIntent().getExtras() != null) {

            // The friends fragment is added only on first creation; after recreation the fragment
            // manager restores it. The feed branch has no such check and replaces whatever is in
            // the container.
            if (savedInstanceState == null && getIntent().getExtras().containsKey("FacebookFriendsFragment")) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.frame_container, FacebookFriendsFragment.newInstance(false))
                        .commitAllowingStateLoss();
            } else if (getIntent().getExtras().containsKey("FeedFragment")) {
                // Built with an empty string, 19 and null. A non-empty "warning" extra becomes the
                // fragment's dialog message, and an empty one is ignored.
                FeedSectionFragment feedFragment = FeedSectionFragment.newInstance("", 19, null);
                if (getIntent().hasExtra("warning") && !getIntent().getExtras().getString("warning", "").isEmpty())
                    feedFragment.dialogMessage = getIntent().getExtras().getString("warning");
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, feedFragment)
                        .commitAllowingStateLoss();
            }
        } else {
            // An intent with no extras closes the screen without adding a fragment.
            finish();
        }

    }

    @Override
    public String getCrashlyticsName() {
        return null;
    }

}
