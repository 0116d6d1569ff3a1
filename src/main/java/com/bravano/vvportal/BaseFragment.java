package com.bravano.vvportal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

// base of the app's fragments: onAttachContext runs once the fragment is attached (onAttach(Context) calls onAttach(Activity))
public abstract class BaseFragment extends Fragment {

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onAttachContext(activity);
    }

    protected void onAttachContext(Context context) {
    }
}
