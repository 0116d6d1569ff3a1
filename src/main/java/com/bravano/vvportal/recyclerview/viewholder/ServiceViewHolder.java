package com.bravano.vvportal.recyclerview.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.qianhuaz.axvNOY2.R;
import com.bravano.vvportal.model.ResourceInfo2;

/** A service of the personal centre by its name; a tap hands it on. */
public class ServiceViewHolder extends RecyclerView.ViewHolder {

    public interface ServiceListener {
        void onServiceClick(ResourceInfo2 service);
    }

    private final TextView nameView;
    private final ServiceListener listener;

    public ServiceViewHolder(View itemView, ServiceListener listener) {
        super(itemView);
        this.listener = listener;
        nameView = itemView.findViewById(R.id.tv_service_name);
    }

    public void bind(ResourceInfo2 service) {
        nameView.setText(service.name);
        itemView.setOnClickListener(v -> listener.onServiceClick(service));
    }
}
