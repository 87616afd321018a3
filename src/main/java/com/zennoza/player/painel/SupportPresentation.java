/*
 * Holds the Portuguese texts for the support-data upload screen and turns an upload failure into
 * the line shown to the user. Only a DiagnosticsException whose safeCommercialFailure code is
 * "429" gets a wait-time message; every other failure gets catalogFailure.
 */
package com.zennoza.player.painel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import kotlin.text.StringsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class SupportPresentation {
    public static final SupportPresentation INSTANCE = new SupportPresentation();

    public static final String catalogConfirmationTitle = "Enviar dados ao suporte?";

    public static final String catalogConsent = "Envia seu usuario, dados do aparelho, nomes do catalogo e falhas recentes para o suporte. Senhas e dados de acesso nao sao enviados.";

    public static final String catalogFailure = "Nao foi possivel concluir o envio. Confira sua conexao e tente novamente. Se continuar, envie um diagnostico ao suporte.";

    public static final String catalogSubtitle = "Ajudar a corrigir seu catalogo";

    public static final String catalogTitle = "Enviar dados de suporte";

    private SupportPresentation() {
    }

    public final String catalogFailureMessage(Throwable failure) {
        Intrinsics.checkNotNullParameter(failure, "failure");
        if (!(failure instanceof DiagnosticsException) || !Intrinsics.areEqual(RenewalApiClientKt.safeCommercialFailure(failure).getCode(), "429")) {
            return catalogFailure;
        }
        // The pattern needs the exact word "Aguarde", then 1 to 5 digits, then "segundos" or
        // "minutos". Five digits at most means the number always fits an int.
        Pattern pattern = Pattern.compile("Aguarde ([0-9]{1,5}) (segundos|minutos)");
        String message = failure.getMessage();
        // A null message is treated as empty, so the match fails and the generic wait text is
        // used.
        if (message == null) {
            message = "";
        }
        Matcher matcher = pattern.matcher(message);
        MatchResult match = new Regex(pattern).find(message, 0);
        // Group 1 holds the number and group 2 the unit. With no match, both stay null.
        String value = match != null ? (String) CollectionsKt.getOrNull(match.getGroupValues(), 1) : null;
        String unit = match != null ? (String) CollectionsKt.getOrNull(match.getGroupValues(), 2) : null;
        Integer parsed = value != null ? StringsKt.toIntOrNull(value) : null;
        // Only echo a wait time that is within a sane range for its unit.
        boolean valid = parsed != null && (Intrinsics.areEqual(unit, "segundos") && new IntRange(1, 86400).contains(parsed.intValue()) || Intrinsics.areEqual(unit, "minutos") && new IntRange(1, 1440).contains(parsed.intValue()));
        // The number is checked through IntRange against 1 to 86400 for segundos and 1 to 1440 for
        // minutos. A failed check, an unknown unit or an unparsed number gives the vague text.
        // "Aguarde 90 segundos" is echoed as "Aguarde 90 segundos e tente novamente."
        if (!valid) {
            return "Muitos envios seguidos. Aguarde um pouco e tente novamente.";
        }
        return "Muitos envios seguidos. Aguarde " + parsed + " " + unit + " e tente novamente.";
    }
}
