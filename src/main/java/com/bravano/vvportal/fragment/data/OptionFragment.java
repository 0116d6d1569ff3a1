/*
 * Holds a ClearTask across configuration changes: onCreate retains the instance, and callers store
 * and fetch the task through setOption and getOption.
 */
package com.bravano.vvportal.fragment.data;

import android.content.Context;
import android.os.Bundle;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.task.ClearTask;

public class OptionFragment extends BaseFragment {
    private ClearTask option;

    public OptionFragment() {
    }

    /**
     *  getter
     * */

    public ClearTask getOption() {
        return option;
    }

    @Override
    protected void onAttachContext(Context context) {

    }

    /**
     *  setter
     * */

    public void setOption(ClearTask option) {
        this.option = option;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps option set when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
