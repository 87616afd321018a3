/*
 * Builds an E.164-style phone string from user input by keeping only the digits. A default calling
 * code is added unless the user already typed one.
 */
package com.zennoza.player.painel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PhoneCountryKt {
    /**
     * Spaces, dashes and brackets are dropped. Example: "(12) 345-678" with code "44" gives
     * "+4412345678". callingCode is inserted unchanged, so it must not already contain "+".
     */
    public static final String trialPhoneE164(String rawNumber, String callingCode) {
        Intrinsics.checkNotNullParameter(rawNumber, "rawNumber");
        Intrinsics.checkNotNullParameter(callingCode, "callingCode");
        String trimmed = StringsKt.trim(rawNumber).toString();
        StringBuilder sb = new StringBuilder();
        int length = trimmed.length();
        for (int i = 0; i < length; i++) {
            char charAt = trimmed.charAt(i);
            if (Character.isDigit(charAt)) {
                sb.append(charAt);
            }
        }
        String digits = sb.toString();
        Intrinsics.checkNotNullExpressionValue(digits, "filterTo(StringBuilder(), predicate).toString()");
        // Numbers already given with a leading "+" keep their own country code.
        return StringsKt.startsWith(trimmed, "+", false) ? "+".concat(digits) : "+" + callingCode + digits;
    }
}
