/*
 * Lists the friends to invite, each row showing a name, a picture and a check box. The box state
 * is read from the static excludedIds list. Ticking or unticking a box updates that list and tells
 * the SelectionListener. getSelectedIds works out the ticked friends as every listed id not in
 * excludedIds. The constructor empties the list, so each new adapter starts with everyone
 * selected.
 */
package com.lordavex.adapters.facebook;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavex.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Facebook friends to invite, as the Graph API returns them (id, name, picture.data.url). Every
 * friend starts selected; unticking one puts its id in excludedIds, which the invite request
 * sends as exclude_ids.
 */
public class FacebookInviteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so the host reads it without holding the adapter. Each new adapter starts it empty.
     */
    public static List<String> excludedIds = new ArrayList<>();

    private final Context context;
    /**
     * Kept by reference; getSelectedIds and the rows read whatever this list holds.
     */
    private final List<JSONObject> friends;
    private final SelectionListener selectionListener;

    public interface SelectionListener {
        void onSelectionChanged();
    }

    public FacebookInviteAdapter(Context context, List<JSONObject> friends, SelectionListener selectionListener) {
        this.context = context;
        this.friends = friends;
        this.selectionListener = selectionListener;
        // Any adapter still alive shares the same list, so building a new one also clears the old
        // one's choices.
        excludedIds.clear();
    }

    /**
     * Ids of the listed friends that are still ticked.
     */
    public ArrayList<String> getSelectedIds() {
        // Example: friends with ids 1, 2 and 3 and excludedIds holding 2 give [1, 3].
        ArrayList<String> ids = new ArrayList<>();
        for (JSONObject friend : friends) {
            String id = friend.optString("id");
            if (!excludedIds.contains(id))
                ids.add(id);
        }
        return ids;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new InviteViewHolder(LayoutInflater.from(context).inflate(R.layout.item_facebook_invite_friend, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        InviteViewHolder holder = (InviteViewHolder) viewHolder;
        final JSONObject friend = friends.get(position);
        final String id = friend.optString("id");

        holder.nameText.setText(friend.optString("name"));
        // The URL comes from picture.data.url. If any level is missing, the URL is null and the
        // placeholder image is set.
        JSONObject pictureData = friend.optJSONObject("picture") != null ? friend.optJSONObject("picture").optJSONObject("data") : null;
        String pictureUrl = pictureData != null ? pictureData.optString("url", null) : null;
        Picasso.with(context).load(pictureUrl).placeholder(R.drawable.profile_dummy).into(holder.photoImage);

        // The listener is cleared first so that setting the recycled row's state is not taken as a
        // tap.
        holder.selectBox.setOnCheckedChangeListener(null);
        holder.selectBox.setChecked(!excludedIds.contains(id));
        holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The contains check keeps each id in the list at most once, however often the box
                // is toggled.
                if (isChecked)
                    excludedIds.remove(id);
                else if (!excludedIds.contains(id))
                    excludedIds.add(id);
                if (selectionListener != null)
                    selectionListener.onSelectionChanged();
            }
        });
        final CheckBox selectBox = holder.selectBox;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling fires the change listener above, so a row tap and a box tap update the
                // selection the same way.
                selectBox.toggle();
            }
        });
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    static class InviteViewHolder extends RecyclerView.ViewHolder {

        ImageView photoImage;
        TextView nameText;
        CheckBox selectBox;

        InviteViewHolder(View itemView) {
            super(itemView);
            photoImage = itemView.findViewById(R.id.inviteFriendPhoto);
            nameText = itemView.findViewById(R.id.inviteFriendName);
            selectBox = itemView.findViewById(R.id.inviteFriendSelect);
        }
    }
}
