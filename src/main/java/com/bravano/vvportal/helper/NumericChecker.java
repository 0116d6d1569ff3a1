/*
 * Reports whether a string is an unsigned whole number with an optional leading plus: "+42"
 * passes, "-4" and "4.2" fail.
 */
package com.bravano.vvportal.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumericChecker {
    public static boolean isNumeric(String number)  
    {  
        String pattern = "^\\+{0,1}[0-9]\\d*";
        return matchesPattern(pattern, number);
    }
    
    private static boolean matchesPattern(String pattern, String str)  
    { 
        // Null or blank input gives false; other input is matched untrimmed, so " 7" fails.
        if (str == null || str.trim().equals("")) {  
            return false;  
        }  
        Pattern p = Pattern.compile(pattern);  
        Matcher m = p.matcher(str);  
        return m.matches();  
    }
}
