/*
 * Shows one of two service groups beneath a switch row, or one placeholder row when both groups
 * are empty. selectedTab picks the group: -1 shows firstGroup and any other value shows
 * secondGroup. Row 0 is then the switch, and the services start at row 1. setServices replaces
 * both groups and the tab together and redraws every row.
 */
package com.bravano.vvportal.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.model.ResourceInfo2;
import com.bravano.vvportal.recyclerview.viewholder.EmptyViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.ServiceViewHolder;
import com.bravano.vvportal.recyclerview.viewholder.SwitchViewHolder;

import java.util.ArrayList;

public class ServiceAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private final EmptyViewHolder.EmptyListener emptyListener;
    private SwitchViewHolder.SwitchListener switchListener;
    private ServiceViewHolder.ServiceListener serviceListener;

    /**
     * -1 selects the first group and any other value the second. The value is passed to new switch
     * holders at creation and again on every bind.
     */
    private int selectedTab;
    /**
     * Starts true. After setServices it is true only if either group received entries.
     */
    private boolean hasServices;
    private ArrayList<ResourceInfo2> firstGroup;
    private ArrayList<ResourceInfo2> secondGroup;

    public ServiceAdapter(Context context, EmptyViewHolder.EmptyListener emptyListener, SwitchViewHolder.SwitchListener switchListener, ServiceViewHolder.ServiceListener serviceListener) {
        this.inflater = LayoutInflater.from(context);
        this.emptyListener = emptyListener;
        this.switchListener = switchListener;
        this.serviceListener = serviceListener;

        secondGroup = new ArrayList<>();
        firstGroup = new ArrayList<>();
        selectedTab = -1;
        hasServices = true;
    }

    @Override
    public int getItemCount() {
        // The placeholder appears only when both groups are empty. If just the selected group is
        // empty, the switch row alone remains: 0 + 1 = 1.
        if (firstGroup.isEmpty() && secondGroup.isEmpty()) {
            return 1;
        }

        ArrayList<ResourceInfo2> selectedGroup = selectedTab == -1 ? firstGroup : secondGroup;
        // Switch row plus the selected group, so 3 services give 4 rows.
        return selectedGroup.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Types are 0 for the placeholder, 2 for the switch at row 0 and 1 for service rows.
        if (firstGroup.isEmpty() && secondGroup.isEmpty()) {
            return 0;
        } else {
            if (position == 0) {
                return 2;
            } else {
                return 1;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View view = inflater.inflate(R.layout.holder_service_switch_btn, parent, false);
            return new SwitchViewHolder(view, selectedTab, switchListener);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.holder_service, parent, false);
            return new ServiceViewHolder(view, serviceListener);
        } else {
            View view = inflater.inflate(R.layout.holder_no_purchase, parent, false);
            return new EmptyViewHolder(view, emptyListener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ServiceViewHolder) {
            ArrayList<ResourceInfo2> selectedGroup = selectedTab == -1 ? firstGroup : secondGroup;
            // Offset by one for the switch row, so row 1 shows entry 0.
            ResourceInfo2 tempResourceInfo = selectedGroup.get(position - 1);
            ((ServiceViewHolder) holder).bind(tempResourceInfo);
        } else if (holder instanceof SwitchViewHolder) {
            ((SwitchViewHolder) holder).bind(selectedTab);
        } else if (holder instanceof EmptyViewHolder) {
            ((EmptyViewHolder) holder).bind(2, hasServices);
        }
    }

    public void setServices(ArrayList<ArrayList<ResourceInfo2>> services, int tabIndex) {
        hasServices = false;
        // The tab and both groups change before one full redraw covers them all.
        this.selectedTab = tabIndex;

        firstGroup.clear();
        secondGroup.clear();

        // services must hold at least two non-null lists, read from indices 0 and 1.
        ArrayList<ResourceInfo2> firstServices = services.get(0);
        ArrayList<ResourceInfo2> secondServices = services.get(1);

        if (!firstServices.isEmpty()) {
            firstGroup.addAll(firstServices);
            hasServices = true;
        }

        if (!secondServices.isEmpty()) {
            secondGroup.addAll(secondServices);
            hasServices = true;
        }

        notifyDataSetChanged();
    }

}
