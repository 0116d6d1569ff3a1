/*
 * Answers role checks by comparing a numeric member type against fixed codes. Most methods read
 * the current member from the application singleton, so that member must be set before they are
 * called.
 */
package com.bravano.vvportal.util;

import com.bravano.vvportal.VVPApplication;

public class UserTypeUtil {
    public static boolean isRole3Or5() {
        int userType = VVPApplication.instance.member.type;
        return userType == 3 || userType == 5;
    }

    /**
     * Unlike the other checks, takes the type as an argument instead of reading the current
     * member.
     */
    public static boolean isRole3(int userType) {
        return userType == 3;
    }

    public static boolean isRole1() {
        return VVPApplication.instance.member.type == 1;
    }

    /**
     * Compares a uid with one fixed value and reads no member state.
     */
    public static boolean isSpecialCode(int uid) {
        return uid == 1530151114;
    }

    public static boolean isRole2() {
        return VVPApplication.instance.member.type == 2;
    }

    public static boolean isRole4() {
        return VVPApplication.instance.member.type == 4;
    }

    public static boolean isRole5() {
        return VVPApplication.instance.member.type == 5;
    }

    public static boolean isRole9() {
        return VVPApplication.instance.member.type == 9;
    }

    public static boolean isRole1OrRole4() {
        return VVPApplication.instance.member.type == 1 || VVPApplication.instance.member.type == 4;
    }
}
