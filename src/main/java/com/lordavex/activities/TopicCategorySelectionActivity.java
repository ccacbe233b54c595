/*
 * Builds a three-column grid of topic categories from the server and acts on taps according to the
 * source extra. onCreate reads the extras, wires or hides the buttons and then calls
 * loadCategories, so the progress bar and list must already be found when that call runs. Once the
 * list arrives, a CategoryAdapter is created around it. Each row tap goes back to
 * onCategoryClicked, which either returns at once or calls the follow or unfollow API. The
 * category's followed flag changes only in those API callbacks, and the adapter is refreshed so
 * the check mark follows it.
 */
package com.lordavex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordavex.R;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.TopicCategory;
import com.lordavex.network.responsemodels.TopicCategoryFollowResponse;
import com.lordavex.network.responsemodels.TopicCategoryResponse;
import com.lordavex.network.responsemodels.WelcomeResponse;
import com.lordavex.utils.LogManager;
import com.lordavex.utils.Scorp;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Topic category picker. From the camera ("source" = "camera") one tap picks a category for the
 * new topic and returns it as RESULT_OK with the "topicCategory" extra. Otherwise (the welcome
 * onboarding, or "source" = "settings") taps follow and unfollow categories, each follow bringing
 * the server's suggested categories into the list, and Continue ends with RESULT_OK; the onboarding
 * can also be skipped. "topic_category_text" is the heading shown above the list.
 */
public class TopicCategorySelectionActivity extends BaseActivityWithProgress {

    /**
     * Read once in onCreate. Null means the welcome onboarding, "camera" means picking mode, and
     * any other value means follow mode with no Skip button.
     */
    private String source;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Null until the categories load. The click callbacks use it, and rows can only be tapped
     * after it has been set.
     */
    private CategoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_category_selection);

        // With no extras at all, both values are null, so the screen acts as the welcome
        // onboarding: Skip is offered and the heading is hidden.
        source = getIntent().getExtras() != null ? getIntent().getExtras().getString("source") : null;
        String text = getIntent().getExtras() != null ? getIntent().getExtras().getString("topic_category_text") : null;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.topic_category_selection_title);

        TextView headerText = (TextView) findViewById(R.id.topicCategoryHeader);
        if (text != null) {
            headerText.setText(text);
        } else {
            headerText.setVisibility(View.GONE);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        View continueButton = findViewById(R.id.topicCategoryContinue);
        View skipButton = findViewById(R.id.topicCategorySkip);
        // In picking mode a row tap is the only path that sets a result.
        if (isPickingForCamera()) {
            continueButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.GONE);
        } else {
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cached welcome is updated before finishing, so the flag is already saved
                    // when the caller resumes.
                    onboardingDone();
                    setResult(RESULT_OK);
                    finish();
                }
            });
            // Only the welcome onboarding, which has no source, can be skipped.
            if (source == null) {
                skipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogManager.getInstance().logCrash(getCrashlyticsName(), "SKIP", TopicCategorySelectionActivity.this);
                        // A null listener means the outcome of the skip request is ignored. The
                        // screen finishes without waiting for it.
                        new ScorpApi().skipTopicCategories(TopicCategorySelectionActivity.this, null);
                        onboardingDone();
                        // RESULT_CANCELED lets the caller tell a skip from Continue, which returns
                        // RESULT_OK.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            } else {
                skipButton.setVisibility(View.GONE);
            }
        }

        loadCategories();
    }

    /**
     * The cached welcome asked for this screen at start-up; once it is passed, the next start of
     * MainActivity goes straight to the tabs instead of asking again.
     */
    private void onboardingDone() {
        WelcomeResponse welcome = Scorp.getInstance().getWelcomeResponse(this);
        // If any level of the cached welcome is missing, nothing is saved and the flag stays as it
        // was.
        if (welcome != null && welcome.settings != null && welcome.settings.extra_options != null) {
            welcome.settings.extra_options.show_topic_category_selection = false;
            Scorp.getInstance().saveWelcomeResponse(welcome, this);
        }
    }

    private boolean isPickingForCamera() {
        return "camera".equals(source);
    }

    private void loadCategories() {
        progressBar.setVisibility(View.VISIBLE);
        new ScorpApi().getTopicCategories(this, new ScorpApi.TopicCategoryResponseListener() {
            @Override
            public void onTopicCategoriesLoaded(TopicCategoryResponse response) {
                progressBar.setVisibility(View.GONE);
                // A null list from the server becomes an empty list, so the grid shows no rows
                // instead of failing in getItemCount. Each call builds a new adapter and replaces
                // the old one.
                adapter = new CategoryAdapter(response.topicCategories != null ? response.topicCategories : new ArrayList<TopicCategory>(),
                        TopicCategorySelectionActivity.this);
                recyclerView.setAdapter(adapter);
            }
        });
    }

    private void onCategoryClicked(final TopicCategory category) {
        if (isPickingForCamera()) {
            Intent data = new Intent();
            // The category object itself goes into the result, not only its id.
            data.putExtra("topicCategory", category);
            setResult(RESULT_OK, data);
            finish();
        } else if (category.followed) {
            // The flag is flipped only after the server confirms. A failed unfollow leaves the
            // category followed and its check visible. Suggestions added by the earlier follow
            // stay in the list.
            new ScorpApi().unfollowTopicCategory(this, category.id, new ScorpApi.GenericResponseListener() {
                @Override
                public void GenericResponseSuccess(String response) {
                    category.followed = false;
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void GenericResponseFailed() {

                }
            });
        } else {
            new ScorpApi().followTopicCategory(this, category.id, new ScorpApi.TopicCategoryFollowResponseListener() {
                @Override
                public void onTopicCategoryFollowed(TopicCategoryFollowResponse response) {
                    // A null or unsuccessful reply leaves the category unfollowed, so nothing on
                    // screen changes.
                    if (response == null || !response.success)
                        return;
                    category.followed = true;
                    // addSuggestions also refreshes the grid, which redraws the check for this
                    // category.
                    adapter.addSuggestions(category, response.suggestedCategories);
                }
            });
        }
    }

    @Override
    public String getCrashlyticsName() {
        return "TOPIC_CATEGORY_SELECTION_ACTIVITY";
    }

    public class CategoryAdapter extends RecyclerView.Adapter {

        /**
         * The same list the adapter was given; addSuggestions inserts into it in place.
         */
        private ArrayList<TopicCategory> categories;
        private Context context;

        public CategoryAdapter(ArrayList<TopicCategory> categories, Context context) {
            this.categories = categories;
            this.context = context;
        }

        /**
         * Puts the suggested categories not yet listed right after the followed one. Categories
         * are the same when their ids are.
         */
        public void addSuggestions(TopicCategory followed, ArrayList<TopicCategory> suggestions) {
            if (suggestions != null) {
                // Insertion starts just after the followed category and advances with each insert,
                // so suggestions keep their order. Example: list [A,B,C], following B at index 1
                // with suggestions [D,A,E] gives position 2; D goes in at 2, A is already listed
                // and skipped, and E goes in at 3, giving [A,B,D,E,C]. If the followed category is
                // not in the list, indexOf gives -1 and the suggestions go to the top.
                int position = categories.indexOf(followed) + 1;
                for (TopicCategory suggestion : suggestions) {
                    if (!categories.contains(suggestion)) {
                        categories.add(position++, suggestion);
                    }
                }
            }
            // Runs even when there are no suggestions, so the new check mark still appears.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_topic_category_selection, parent, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
            final TopicCategory category = categories.get(position);

            holder.nameText.setText(category.name);
            Picasso.with(context)
                    .load(category.photo)
                    .placeholder(R.drawable.ic_sound_placeholder)
                    .into(holder.photoImage);
            // The check is hidden in picking mode even for followed categories, because taps there
            // don't follow.
            holder.checkImage.setVisibility(category.followed && !isPickingForCamera() ? View.VISIBLE : View.GONE);

            // The listener is set on each bind, so a recycled row acts on the category now bound
            // to it and not on an earlier one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCategoryClicked(category);
                }
            });
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder {

            public ImageView photoImage;
            public ImageView checkImage;
            public TextView nameText;

            public CategoryViewHolder(View layoutView) {
                super(layoutView);
                photoImage = layoutView.findViewById(R.id.topicCategoryPhoto);
                checkImage = layoutView.findViewById(R.id.topicCategoryCheck);
                nameText = layoutView.findViewById(R.id.topicCategoryName);
            }
        }
    }
}
