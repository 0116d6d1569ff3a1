/*
 * Reports whether access is restricted: false whenever isJnl is true; otherwise true for
 * templateStyle 3, or for style 2 when the current member has type 2.
 */
package com.bravano.vvportal.helper;

import com.bravano.vvportal.VVPApplication;

public class AccessChecker {

    public static boolean isRestricted(boolean isJnl, int templateStyle) {
        if (isJnl)
            return false;

        return
                templateStyle == 3 ||
                        (   templateStyle == 2
                                && VVPApplication.instance.member != null
                                && VVPApplication.instance.member.type == 2   );
    }
}
