package com.bravano.vvportal.activity;

// base of the readers' activities
public class BaseActivity2 extends BaseActivity {

    @Override
    public boolean hasCustomOrientation() {
        return true;
    }
}
