/*
 * Shows a horizontal, start-snapping list of suggested users from a feed, plus a card when the
 * feed meta flag show_no_following_text is true. The constructor inflates and binds the views.
 * bindFeed must run before getSuggestions, which asks ScorpApi for the next page with this view as
 * listener. onSuggestedLoaded merges the returned users into the feed, refreshes the adapter and
 * stores the new cursor. The menu's Hide entry hides the view and calls setShsg with 0.
 */
package com.lordavex.views;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lordavex.R;
import com.lordavex.adapters.SuggestedAdapter;
import com.lordavex.network.ScorpApi;
import com.lordavex.network.responsemodels.FeedResponse;
import com.lordavex.network.responsemodels.SuggestedUser;
import com.lordavex.utils.Scorp;

import org.json.JSONException;

public class SuggestedView extends RelativeLayout implements ScorpApi.SuggestedListener {

    private final Context context;
    private ImageView starIcon, moreOptionsButton;
    private CardView noOneFollowCard;
    /**
     * Passed to the adapter built in bindFeed; onSuggestedLoaded writes new users and the next
     * cursor into it.
     */
    public FeedResponse feed;
    private LinearLayout usersLayout;
    private RecyclerView usersRecycler;
    /**
     * Reset to 0 whenever a suggestion request completes or fails.
     */
    private int pendingRequest;

    private void bindViews(){
        noOneFollowCard = (CardView) findViewById(R.id.lytNoOneFollow);
        starIcon = (ImageView) findViewById(R.id.star);
        moreOptionsButton = (ImageView) findViewById(R.id.btnMoreOptions);
        usersLayout = (LinearLayout) findViewById(R.id.lytUsers);
        usersRecycler = (RecyclerView) findViewById(R.id.recyclerViewUsers);

        moreOptionsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreOptionsMenu();
            }
        });
    }

    private void showMoreOptionsMenu(){
        com.shehabic.droppy.DroppyMenuPopup.Builder menu = new com.shehabic.droppy.DroppyMenuPopup.Builder(context, moreOptionsButton);
        menu.addMenuItem(new com.shehabic.droppy.DroppyMenuSeparator());

        menu.addMenuItem(new com.shehabic.droppy.DroppyMenuItem(context.getString(R.string.hide)));

        moreOptionsButton.setClickable(true);
        // The callback ignores position, so a click on any entry hides the view.
        menu.setOnClick(new com.shehabic.droppy.DroppyClickCallbackInterface() {
            @Override
            public void call(View v, int position) {
                SuggestedView.this.setVisibility(GONE);
                Scorp.getInstance().setShsg(SuggestedView.this.getContext(), 0);
            }
        });
        menu.build().show();
    }

    public SuggestedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View.inflate(context, R.layout.view_suggested, this);

        bindViews();
    }

    public void bindFeed(FeedResponse feed){
        try{
            // A null meta hides the card; a missing or non-boolean key makes getBoolean throw
            // JSONException, which also hides it.
            if(feed.meta != null && feed.meta.getBoolean("show_no_following_text")){
                noOneFollowCard.setVisibility(VISIBLE);
            }
            else{
                noOneFollowCard.setVisibility(GONE);
            }
        }
        catch (JSONException ex){ex.printStackTrace(); noOneFollowCard.setVisibility(GONE);}

        this.feed = feed;

        // Without suggestions the whole view is hidden and no adapter is set, so
        // usersRecycler.getAdapter() stays null.
        if(feed.suggested != null){
            GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.START);
            snapHelper.attachToRecyclerView(usersRecycler);
            snapHelper.setSnapLastItem(false);

            usersRecycler.setHasFixedSize(true);
            usersRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            usersRecycler.setAdapter(new SuggestedAdapter(context, feed));
        }
        else setVisibility(GONE);
    }

    public void getSuggestions(){
        // Requires bindFeed to have run with a feed whose suggested.meta is non-null, because the
        // current cursor is read from it.
        new ScorpApi().getSuggestedUsers(getContext(), feed.suggested.meta.next, this);
    }

    @Override
    public void onSuggestedLoaded(FeedResponse newFeed) {
        // Only logs whether the returned cursor equals the current one; the merge below runs
        // either way.
        if(feed.suggested.meta.next.toString().equals(newFeed.suggested.meta.next.toString())){Log.d("USER_S", "SAME CURSOR");}else Log.d("USER_S", "DIFF CURSOR");
        // Skips users already present by id: with ids 1,2 held and 2,3 returned, the list becomes
        // 1,2,3.
        for(SuggestedUser user : newFeed.suggested.users){
            if(!containsUser(user)){
                feed.suggested.users.add(user);
            }
        }

        usersRecycler.getAdapter().notifyDataSetChanged();

        // The cursor advances only after the merge, so the next getSuggestions call asks for the
        // following page.
        feed.suggested.meta.next = newFeed.suggested.meta.next;
        Log.d("META_S", "RESPONSE " + newFeed.suggested.meta.next.toString());

        pendingRequest = 0;
    }

    private boolean containsUser(SuggestedUser user){
        // A linear scan matching on user.id, so each merge costs held-users times returned-users
        // comparisons.
        for(SuggestedUser target : feed.suggested.users){
            if(target.user.id == user.user.id) return true;
        }

        return false;
    }

    public void getSuggestedFailed(){
        pendingRequest = 0;
    }

}
