package com.bravano.vvportal.activity;

import android.app.Activity;

// base of the app's activities
public class BaseActivity extends Activity {

    // true where the activity decides its own orientation (ScreenHelper asks the subclass)
    public boolean hasCustomOrientation() {
        return false;
    }
}
