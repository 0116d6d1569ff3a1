package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;

/** The two tabs over the services (-1 the first group, 1 the second); a tap on the other tab switches. */
public class SwitchViewHolder extends RecyclerView.ViewHolder {

    public interface SwitchListener {
        void onTabSwitch(int tab);
    }

    private final TextView firstTab;
    private final TextView secondTab;

    public SwitchViewHolder(View itemView, int selectedTab, SwitchListener listener) {
        super(itemView);
        firstTab = itemView.findViewById(R.id.tv_service_switch_first);
        secondTab = itemView.findViewById(R.id.tv_service_switch_second);
        firstTab.setOnClickListener(v -> {
            if (!firstTab.isSelected()) listener.onTabSwitch(-1);
        });
        secondTab.setOnClickListener(v -> {
            if (!secondTab.isSelected()) listener.onTabSwitch(1);
        });
        bind(selectedTab);
    }

    public void bind(int selectedTab) {
        firstTab.setSelected(selectedTab == -1);
        secondTab.setSelected(selectedTab != -1);
    }
}
