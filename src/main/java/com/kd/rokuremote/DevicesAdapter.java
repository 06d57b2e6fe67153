/*
 * Binds found devices into rows that show name and IP, and hands the matching ConnectableDevice to
 * a listener when a row is tapped. The adapter reads two parallel lists by the same position:
 * items for display and connectableDevices for callbacks. The caller must keep them in the same
 * order and length.
 */
package com.kd.rokuremote;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.device.ConnectableDevice;

import java.util.ArrayList;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.ViewHolder> {

    Context context;
    ArrayList<ItemClass> items;
    ArrayList<ConnectableDevice> connectableDevices;
    OnClickItem clickItem;

    /**
     * Must be called before any row is tapped, otherwise the click hits a null listener and lands
     * in the catch below.
     */
    public void setOnItemClick(OnClickItem clickItem) {
        this.clickItem = clickItem;
    }


    public DevicesAdapter(Context context, ArrayList<ItemClass> items, ArrayList<ConnectableDevice> connectableDevices) {
        this.context = context;
        this.items = items;
        this.connectableDevices = connectableDevices;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.popup_items_rv, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        holder.deviceName.setText(items.get(i).getName());
        holder.ipAddress.setText(items.get(i).getIp());

        // The listener keeps the position i from bind time. If connectableDevices is shorter than
        // items, for example three items but two devices, tapping row 2 throws and is caught
        // below. The user then sees a toast instead of a crash.
        holder.parent.setOnClickListener(v -> {
            try {
                clickItem.onClickItem(connectableDevices.get(i));
            } catch (Exception e) {
                Log.d("DeviceAdapterTAG", "onBindViewHolder: <**-- ERROR --**>" + e.getMessage());
                Toast.makeText(context, context.getResources().getString(R.string.oops_something_went_wrong), Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public int getItemCount() {
        // Row count follows items alone, not connectableDevices.
        return items.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView deviceName, connectBtn, ipAddress;
        ConstraintLayout parent;

        public ViewHolder(View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.deviceNamePopupItem);
            connectBtn = itemView.findViewById(R.id.connectBtnPopupItem);
            parent = itemView.findViewById(R.id.deviceItemParentPopup);
            ipAddress = itemView.findViewById(R.id.ipTextPopupItem);

        }

    }

    public interface OnClickItem {
        void onClickItem(ConnectableDevice connectableDevice);
    }
}
