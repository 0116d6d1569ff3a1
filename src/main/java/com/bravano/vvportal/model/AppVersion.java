/*
 * Parses a dotted major.minor.patch version string and compares it with another parsed version.
 */
package com.bravano.vvportal.model;

import android.text.TextUtils;

public class AppVersion {
    public boolean valid;
    private int major;
    private int minor;
    private int patch;

    /**
     * valid stays true only when the string is non-empty, has exactly three dot-separated parts
     * and each part parses as an int. Strings such as "1.2" or "1.x.3" set it false, and a parse
     * failure may leave earlier parts already assigned.
     */
    public AppVersion(String versionStr) {
        try {
            if (!TextUtils.isEmpty(versionStr)) {
                valid = true;

                String[] arr = versionStr.split("\\.");
                if(arr.length == 3) {
                    int len = arr.length;
                    for (int i = 0; i < len; i++) {
                        int num = Integer.parseInt(arr[i]);
                        if(i == 0)
                            major = num;
                        else if(i == 1)
                            minor = num;
                        else if(i == 2)
                            patch = num;
                    }
                } else
                    valid = false;
            } else
                valid = false;
        } catch (Exception e) {
            valid = false;
        }
    }

    /**
     * Compares major, then minor, then patch: 1.2.3 against 1.3.0 is true from the minor step.
     * Equal versions give true here but false in isOlderThan. An invalid argument always gives
     * false, and this object's own valid flag is not checked.
     */
    public boolean isNotNewerThan(AppVersion serverVersion) {
        if(!serverVersion.valid)
            return false;

        if(major == serverVersion.major) {
            if(minor == serverVersion.minor) {
                return patch <= serverVersion.patch;
            } else {
                return minor < serverVersion.minor;
            }
        } else {
            return major < serverVersion.major;
        }
    }

    public boolean isOlderThan(AppVersion serverVersion) {
        if(!serverVersion.valid)
            return false;

        if(major == serverVersion.major) {
            if(minor == serverVersion.minor) {
                return patch < serverVersion.patch;
            } else {
                return minor < serverVersion.minor;
            }
        } else {
            return major < serverVersion.major;
        }
    }
}
