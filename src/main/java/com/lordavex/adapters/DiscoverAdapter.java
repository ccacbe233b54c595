/*
 * Recycler adapter that lists topics after a header row at position 0 and pages in more topics as
 * the user nears the end. Each bound row compares the topic's last_post_added with the value
 * cached in TopicsDatabaseHelper to choose an active or passive background, then calls
 * maybeLoadMore. loadNextPage sends response.meta to ScorpApi.getPopularTopics with this adapter
 * as the listener. DiscoverSuccess stores the new meta, appends the topics and redraws. Tapping a
 * row fetches the full topic and shows it in a TopicDetailFragment on MainActivity.
 */
package com.lordavex.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lordavex.R;
import com.lordavex.activities.MainActivity;
import com.lordavex.adapters.likers.TopicViewHolder;
import com.lordavex.cache.TopicsDatabaseHelper;
import com.lordavex.cache.model.Topic2;
import com.lordavex.fragments.TopicDetailFragment;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.SearchTopicResponse;
import com.lordavex.network.responsemodels.Topic;
import com.lordavex.utils.Scorp;
import com.lordavex.viewholders.HeaderViewHolder;

import java.util.List;

import org.json.JSONObject;

public class DiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ScorpApi.DiscoverListener {

    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;

    /**
     * getTopicCount treats a null list as empty.
     */
    public List<Topic> topics;
    private Context context;
    /**
     * Carries the paging meta between requests. loadNextPage reads it, and DiscoverSuccess
     * replaces it with each new page's meta.
     */
    private final SearchTopicResponse response;

    public DiscoverAdapter(List<Topic> topics, Context context, SearchTopicResponse response) {
        this.topics = topics;
        this.context = context;
        this.response = response;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == TYPE_ITEM) {
            viewHolder = TopicViewHolder.create((CardView) LayoutInflater.from(context).inflate(R.layout.item_discover, parent, false));
            return viewHolder;
        } else {
            return createHeaderViewHolder(parent);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == TYPE_ITEM) {
            TopicViewHolder viewHolder = (TopicViewHolder) holder;
            final Topic topic = topics.get(toTopicIndex(position));
            viewHolder.topicCount.setText(topic.post_count + "");
            viewHolder.topicName.setText(topic.title);
            viewHolder.topicName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTopic(topic);
                }
            });
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTopic(topic);
                }
            });
            viewHolder.topicCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTopic(topic);
                }
            });
            // Opens a helper and reads the cache on every bind. A topic missing from the cache is
            // shown as active.
            Topic2 cachedTopic = new TopicsDatabaseHelper(context).loadTopic(topic.id);
            if(cachedTopic != null){
                double lastPostAdded = Double.parseDouble(cachedTopic.getLastPostAddedDate());
                // Both values are compared as doubles. A cached 100 against a server value of 150
                // marks the row active. Equal values mark it passive.
                if(lastPostAdded < Double.parseDouble(topic.last_post_added + "")){
                    viewHolder.topicLayout.setBackgroundResource(R.drawable.bg_discover_icon_active);
                }else {
                    viewHolder.topicLayout.setBackgroundResource(R.drawable.bg_discover_icon_passive);
                }
            } else {
                viewHolder.topicLayout.setBackgroundResource(R.drawable.bg_discover_icon_active);
            }

            maybeLoadMore(position);

        }
    }

    /**
     * The topic shown is the one parsed from the response, not the bound one, and the response's
     * landing_tab_enum picks the first tab. A pending discoverDeepLink becomes the fragment's
     * query and is then cleared, so it applies to one opened topic only. The context must be a
     * MainActivity. Parse or cast failures are swallowed, and nothing opens.
     */
    private void openTopic(Topic topic) {
        new ScorpApi().getTopic(context, topic.id, Topic.TOPIC_ENUM_DISCOVER, -1, new ScorpApi.GenericResponseListener() {
            @Override
            public void GenericResponseSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject topicJson = jsonObject.getJSONObject("topic");
                    int landingTab = jsonObject.getInt("landing_tab_enum");
                    Gson gson = new GsonBuilder().create();
                    Topic topic = gson.fromJson(topicJson.toString(), Topic.class);
                    TopicDetailFragment fragment = TopicDetailFragment.newInstance(topic, context);
                    fragment.selectTab(landingTab);
                    if(Scorp.getInstance() != null) {
                        fragment.query = Scorp.getInstance().discoverDeepLink;
                        Scorp.getInstance().discoverDeepLink= null;
                    }
                    ((MainActivity) context).showFragment(fragment, true);
                } catch (Exception ex) {

                }
            }

            @Override
            public void GenericResponseFailed() {

            }
        });
    }

    /**
     * Same header layout as the other adapters, with false as the last argument.
     */
    private RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_header, parent, false);
        return new HeaderViewHolder(view, HeaderViewHolder.HeaderType.TYPE_NO_HEADER, context, false);
    }

    public int getTopicCount() {
        return topics == null ? 0 : topics.size();
    }

    @Override
    public int getItemCount() {
        // Adds 1 for the header row, so the adapter always reports at least one item.
        return getTopicCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    private boolean loadingMore = false;
    public void maybeLoadMore(final int position){
        // Needs more than 10 rows, header included, and a bind within the last 8 rows. With 21
        // rows, position 14 gives 7 and loads; position 13 gives 8 and does not. loadingMore
        // blocks repeat requests and is cleared when the request succeeds or fails.
        if(getItemCount() > 10){
            if(!loadingMore && getItemCount() - position < 8){
                loadNextPage();
            }
        }
    }

    private void loadNextPage() {
        loadingMore = true;
        ScorpApi api = new ScorpApi();
        api.getPopularTopics(context, this, response.meta);
    }

    @Override
    public void DiscoverSuccess(SearchTopicResponse response) {
        loadingMore = false;
        // Writes into the original response object, so the next loadNextPage sends the new meta
        // and response.topics points at the grown list.
        this.response.meta = response.meta;
        topics.addAll(response.topics);
        this.response.topics = topics;
        // The whole list is redrawn, not just the appended range.
        notifyDataSetChanged();
    }

    @Override
    public void DiscoverFailed() {
        loadingMore = false;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * Public mapping from adapter position to list index: position 1 maps to topics.get(0).
     */
    public int toTopicIndex(int position) {
        return position - 1;
    }

}
