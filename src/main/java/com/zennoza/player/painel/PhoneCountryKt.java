/*
 * Builds an E.164-style phone string from user input by keeping only the digits. A default calling
 * code is added unless the user already typed one.
 */
package com.zennoza.player.painel;

import strings.StringHelpers;
import text.StringOps;
import util.Checks;

public final class PhoneCountryKt {
    /**
     * Spaces, dashes and brackets are dropped. Example: "(12) 345-678" with code "44" gives
     * "+4412345678". callingCode is inserted unchanged, so it must not already contain "+".
     */
    public static final String trialPhoneE164(String rawNumber, String callingCode) {
        Checks.requireParameter(rawNumber, "rawNumber");
        Checks.requireParameter(callingCode, "callingCode");
        String trimmed = StringOps.trim(rawNumber).toString();
        StringBuilder sb = new StringBuilder();
        int length = trimmed.length();
        for (int i = 0; i < length; i++) {
            char charAt = trimmed.charAt(i);
            if (Character.isDigit(charAt)) {
                sb.append(charAt);
            }
        }
        String digits = sb.toString();
        Checks.requireExpression(digits, "filterTo(StringBuilder(), predicate).toString()");
        // Numbers already given with a leading "+" keep their own country code.
        return StringOps.startsWith(trimmed, "+", false) ? "+".concat(digits) : StringHelpers.concat("+", callingCode, digits);
    }
}
