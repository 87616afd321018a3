/*
 * Builds the text and sizes for the app update dialog. updateNoteItems turns free-form release
 * notes into a list of items by stripping list markers and blank lines, and it splits a lone
 * paragraph into sentences. updateOfferPresentation bundles that list with a heading, a body, a
 * version label and a size label, choosing the wording by whether the update is forced. The two
 * size helpers subtract fixed margins from the screen size in dp.
 */
package com.zennoza.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.text.Regex;

public final class UpdateDialogPresentationKt {
    public static final List<String> updateNoteItems(String notes) {
        Intrinsics.checkNotNullParameter(notes, "notes");
        // Matches a list marker at the start of a line: a dash or bullet with optional spaces, or
        // digits followed by '.' or ')' and at least one space. For example, '2) Fix crash'
        // becomes 'Fix crash'.
        Pattern pattern = Pattern.compile("^(?:[-\u2022]\\s*|[0-9]+[.)]\\s+)");
        Intrinsics.checkNotNullExpressionValue(pattern, "compile(pattern)");
        Iterable iterable = StringsKt.lines(notes);
        ArrayList<String> cleanedLines = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        for (Object line : iterable) {
            String trimmedLine = StringsKt.trim((String) line).toString();
            Intrinsics.checkNotNullParameter(trimmedLine, "input");
            String changeNote = pattern.matcher(trimmedLine).replaceAll("");
            Intrinsics.checkNotNullExpressionValue(changeNote, "nativePattern.matcher(in\u2026).replaceAll(replacement)");
            cleanedLines.add(StringsKt.trim(changeNote).toString());
        }
        ArrayList<String> notes2 = new ArrayList<>();
        for (String cleanedLine : cleanedLines) {
            if (!StringsKt.isBlank(cleanedLine)) {
                notes2.add(cleanedLine);
            }
        }
        // A single paragraph is split into sentences
        if (notes2.size() <= 1) {
            ArrayList<String> changes = new ArrayList<>();
            for (String releaseNote : notes2) {
                // Splits after '.', '!' or '?' plus whitespace, and also consumes a number marker
                // that follows. So 'Faster load. 2. New menu' yields 'Faster load.' and 'New
                // menu'.
                CollectionsKt.addAll(changes, new Regex("(?<=[.!?])\\s+(?:[0-9]+[.)]\\s+)?").split(releaseNote, 0));
            }
            notes2 = changes;
        }
        // Markers are stripped a second time because a sentence produced by the split may begin
        // with one, such as a bullet placed after a period.
        ArrayList<String> changes2 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(notes2, 10));
        for (String note2 : notes2) {
            Intrinsics.checkNotNullParameter(note2, "input");
            String changeNote2 = pattern.matcher(note2).replaceAll("");
            Intrinsics.checkNotNullExpressionValue(changeNote2, "nativePattern.matcher(in\u2026).replaceAll(replacement)");
            changes2.add(StringsKt.trim(changeNote2).toString());
        }
        ArrayList<String> changes3 = new ArrayList<>();
        for (String change : changes2) {
            if (!StringsKt.isBlank(change)) {
                changes3.add(change);
            }
        }
        // Notes that are empty or all blank produce one fallback item instead of an empty list.
        return changes3.isEmpty() ? CollectionsKt.listOf("Sem notas adicionais para esta atualiza\u00e7\u00e3o.") : changes3;
    }

    public static final int updateDialogWidthDp(int screenWidthDp) {
        // Raises the width to at least 32 before subtracting the 32 dp margin, so the result is
        // never negative, and caps it at 760. For example, 400 gives 368, 1200 gives 760 and 10
        // gives 0.
        return Math.min((screenWidthDp < 32 ? 32 : screenWidthDp) - 32, 760);
    }

    public static final int updateDialogHeightDp(int screenHeightDp) {
        // Uses the same clamp for height with a 48 dp margin and no cap: 600 gives 552 and 30
        // gives 0.
        return (screenHeightDp < 48 ? 48 : screenHeightDp) - 48;
    }

    public static final UpdateOfferPresentation updateOfferPresentation(String versionName, long sizeBytes, String notes, boolean force) {
        Intrinsics.checkNotNullParameter(versionName, "versionName");
        Intrinsics.checkNotNullParameter(notes, "notes");
        String heading = force ? "Atualiza\u00e7\u00e3o necess\u00e1ria" : "Atualiza\u00e7\u00e3o dispon\u00edvel";
        String body = force ? "Atualize para continuar. O Android pedir\u00e1 sua confirma\u00e7\u00e3o para instalar." : "Voc\u00ea escolhe quando instalar. O Android pedir\u00e1 sua confirma\u00e7\u00e3o.";
        // Size is shown in decimal megabytes with one digit in pt-BR format, so 12,345,678 bytes
        // shows as '12,3 MB'.
        String formatted = String.format(Locale.forLanguageTag("pt-BR"), "%.1f MB", Arrays.copyOf(new Object[]{Double.valueOf(sizeBytes / 1E06)}, 1));
        Intrinsics.checkNotNullExpressionValue(formatted, "format(locale, format, *args)");
        String releaseNotes = StringsKt.trim(notes).toString();
        // The trimmed raw notes are kept next to the parsed items. The items come from the
        // untrimmed notes, which gives the same result because every line is trimmed during
        // parsing.
        return new UpdateOfferPresentation(
                heading,
                body,
                "Vers\u00e3o " + versionName + " \u00b7 " + formatted,
                releaseNotes,
                ("Vers\u00e3o " + versionName),
                updateNoteItems(notes));
    }
}
