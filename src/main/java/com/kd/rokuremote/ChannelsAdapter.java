/*
 * Binds the shared channel list to grid tiles showing icon, name and a like button. Icons come
 * from the WebSocketClient's iconCache; a miss shows a placeholder and requests the icon, and the
 * callback registered in the constructor stores the arriving bitmap in the matching model and
 * refreshes the grid. Favorites live in ChannelsFragment's static parallel arrays favPosArray and
 * favIconIdArray, capped at three and saved to the "liked" and "likedIconId" preferences. Favorite
 * status is matched by RemoteFragment.iconIdList at the same position, so that list must line up
 * with channelsModels.
 */
package com.kd.rokuremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.realpacific.clickshrinkeffect.ClickShrinkEffect;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ChannelsAdapter extends RecyclerView.Adapter<ChannelsAdapter.ViewHolder> {

    private static final String TAG = "ChannelsAdapterTAG";
    /**
     * Held by reference, not copied; ChannelsFragment's reload clears this same list in place.
     */
    ArrayList<ChannelsModel> channelsModels;
    Context context;
    OnClickItem clickItem;
    public void setOnItemClick(OnClickItem clickItem) {
        this.clickItem = clickItem;
    }

    public interface OnClickItem {
        void onClickItem(int i);
    }

    public ChannelsAdapter(ArrayList<ChannelsModel> channelsModels,Context context,RecyclerView recyclerView) {
        this.channelsModels = channelsModels;
        this.context = context;

        // Registers on the shared client instance; the callback casts context to Activity, so the
        // adapter must be built with an Activity.
        CommandUtils.WebSocketClient.getInstance(context).setAppIconCallback(new CommandUtils.WebSocketClient.AppIconCallback() {
            @Override
            public void onIconReceived(String appId, Bitmap imageBitmap) {
                int position = findPositionByChannelID(appId);

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Rechecked here because the lookup yields -1 for an unknown id and the
                        // list may have changed before this runs; scrolling is stopped and the
                        // refresh posted so it does not land mid-scroll or mid-layout.
                        if (position >= 0 && position < channelsModels.size()) {
                            channelsModels.get(position).setIcon(imageBitmap);
                            recyclerView.stopScroll();
                            recyclerView.post(() -> notifyDataSetChanged());
                        }
                    }
                });

            }
        });
    }

    /**
     * Linear scan returning the first match; -1 for a null id, a null list or no match.
     */
    private int findPositionByChannelID(String channelID) {
        if (channelID != null && channelsModels != null) {
            for (int i = 0; i < channelsModels.size(); i++) {
                if (channelID.equals(channelsModels.get(i).getChannelId())) {
                    return i;
                }
            }
        }
        return -1;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_list_item,parent,false);

        return new ViewHolder(view);
    }

    @SuppressLint({"NotifyDataSetChanged", "SetTextI18n"})
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        holder.name.setText(channelsModels.get(position).getChannelName());

        String appId = channelsModels.get(position).getChannelId();
        // A cache hit binds the client's cached bitmap directly rather than the model's icon
        // field.
        if (CommandUtils.WebSocketClient.getInstance(context).iconCache.containsKey(appId)) {
            Bitmap bitmap = CommandUtils.WebSocketClient.getInstance(context).iconCache.get(appId);
            holder.channelImg.setImageBitmap(bitmap);
        }
        else {
            holder.channelImg.setImageResource(R.drawable.settings_bg);
            // The placeholder stays until the icon callback refreshes the grid; each bind of an
            // uncached id sends the request again.
            CommandUtils.WebSocketClient.getInstance(context).getAppIcon("query-icon", appId);
        }

        holder.channelImg.setOnClickListener(v -> {
            try {
                // position is captured at bind time; a null listener or failing handler becomes a
                // toast rather than a crash.
                clickItem.onClickItem(position);
            }
            catch (Exception e ){
                Toast.makeText(context, context.getResources().getString(R.string.oops_something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        });

        new ClickShrinkEffect(holder.channelImg);

        PreferenceManager.init(context);

        updateFavoriteChannels(holder,position);
    }

    private void updateFavoriteChannels(ViewHolder holder, int position) {

        try {
            boolean isFavorite = false;
            for (int i = 0; i < ChannelsFragment.favIconIdArray.length(); i++) {
                // Compares against iconIdList at this position, not the model's channelId.
                if (ChannelsFragment.favIconIdArray.getString(i).equals((RemoteFragment.iconIdList.get(position)))) {
                    holder.likeBtn.setImageResource(R.drawable.like_selected);
                    isFavorite = true;
                    break;
                }
            }
            if (!isFavorite) {
                holder.likeBtn.setImageResource(R.drawable.like_deselected);
            }

            // Re-set on every bind so the handler always uses this bind's holder and position.
            holder.likeBtn.setOnClickListener(v -> handleFavoriteClick(holder, position));
        } catch (JSONException e) {
            Log.e(TAG, "updateFavoriteChannels: ERROR " + e.getMessage());
        }

    }

    @SuppressLint("NotifyDataSetChanged")
    private void handleFavoriteClick(ViewHolder holder, int position) {
        try {
            // Rebuilds both arrays without the clicked id; finding it means it was a favorite, so
            // leaving it out is the removal. The arrays are read by the same index, so
            // favIconIdArray must be at least as long as favPosArray or getString throws the
            // JSONException caught below.
            JSONArray updatedPosArray = new JSONArray();
            JSONArray updatedIconIdArray = new JSONArray();

            boolean isFavorite = false;

            for (int i = 0; i < ChannelsFragment.favPosArray.length(); i++) {
                if (!ChannelsFragment.favIconIdArray.getString(i).equals(RemoteFragment.iconIdList.get(position))) {
                    updatedPosArray.put(ChannelsFragment.favPosArray.getInt(i));
                    updatedIconIdArray.put(ChannelsFragment.favIconIdArray.getString(i));
                } else {
                    isFavorite = true;
                }
            }

            if (!isFavorite) {
                // Example: with favorites A, B, C, tapping B leaves A, C; tapping D while three
                // are held shows the toast and returns with both arrays unchanged.
                if (ChannelsFragment.favPosArray.length() < 3) {
                    updatedPosArray.put(position);
                    updatedIconIdArray.put(RemoteFragment.iconIdList.get(position));
                    holder.likeBtn.setImageResource(R.drawable.like_selected);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.can_t_add_more_than_3_favorites_remove_one_first), Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                holder.likeBtn.setImageResource(R.drawable.like_deselected);
            }

            // The static arrays are replaced, then saved as JSON text that
            // ChannelsFragment.initializer parses back on the next view creation.
            ChannelsFragment.favPosArray = updatedPosArray;
            ChannelsFragment.favIconIdArray = updatedIconIdArray;

            PreferenceManager.putString("liked", ChannelsFragment.favPosArray.toString());
            PreferenceManager.putString("likedIconId", ChannelsFragment.favIconIdArray.toString());
            // Rebinds only this tile, which resets its like icon and listener.
            notifyItemChanged(position);

        } catch (JSONException e) {
            Log.e(TAG, "handleFavoriteClick: ERROR " + e.getMessage());
        }
    }


    @Override
    public int getItemCount() {
        return channelsModels.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        RoundedImageView channelImg;
        ImageView likeBtn;
        TextView name;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            channelImg = itemView.findViewById(R.id.channelIMG);
            likeBtn = itemView.findViewById(R.id.likeBtn);
            name = itemView.findViewById(R.id.channelName);
        }
    }
}
