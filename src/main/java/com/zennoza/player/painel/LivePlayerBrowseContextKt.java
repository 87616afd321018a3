/*
 * Builds the list of live channels offered while browsing from the player, and later checks
 * whether such a list still fits what is playing. The builder keeps only items of kind "live" from
 * the source channels and the variants, and drops repeated ids so the first one stays. In
 * selected-only mode it just makes sure the selected item is present. Otherwise it puts the
 * variant list in place of every channel in the selected item's family. Both public methods take
 * the same title-to-family-key function, and isRelated holds the family test the builder relies
 * on.
 */
package com.zennoza.player.painel;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class LivePlayerBrowseContextKt {
    /**
     * The result keeps source order. In selected-only mode the tile is replaced by null.
     */
    public static final LivePlayerBrowseContext buildLivePlayerBrowseContext(String categoryKey, String homeGroupId, CatalogTile tile, boolean selectedChannelOnly, List<CatalogItem> sourceChannels, CatalogItem selected, List<CatalogItem> variants, Function1 familyKey) {
        List listOf;
        Intrinsics.checkNotNullParameter(categoryKey, "categoryKey");
        Intrinsics.checkNotNullParameter(sourceChannels, "sourceChannels");
        Intrinsics.checkNotNullParameter(selected, "selected");
        Intrinsics.checkNotNullParameter(variants, "variants");
        Intrinsics.checkNotNullParameter(familyKey, "familyKey");
        // Only items whose kind equals "live" go on, so channels of any other kind never reach the
        // result.
        ArrayList<CatalogItem> arrayList = new ArrayList<>();
        for (CatalogItem catalogItem : sourceChannels) {
            if (Intrinsics.areEqual(catalogItem.getKind(), "live")) {
                arrayList.add(catalogItem);
            }
        }
        // Keep only the first channel for each id
        HashSet<String> hashSet = new HashSet<>();
        List<CatalogItem> list = new ArrayList<>();
        for (CatalogItem catalogItem : arrayList) {
            if (hashSet.add(catalogItem.getId())) {
                list.add(catalogItem);
            }
        }
        // Variants are filtered and deduplicated the same way as the source channels.
        ArrayList<CatalogItem> arrayList2 = new ArrayList<>();
        for (CatalogItem catalogItem2 : variants) {
            if (Intrinsics.areEqual(catalogItem2.getKind(), "live")) {
                arrayList2.add(catalogItem2);
            }
        }
        HashSet<String> hashSet2 = new HashSet<>();
        List<CatalogItem> distinctBy = new ArrayList<>();
        for (CatalogItem catalogItem2 : arrayList2) {
            if (hashSet2.add(catalogItem2.getId())) {
                distinctBy.add(catalogItem2);
            }
        }
        // When no live variants remain, the list holds only the selected item, so the splice below
        // always inserts at least one item.
        if (distinctBy.isEmpty()) {
            listOf = CollectionsKt.listOf(selected);
        } else {
            listOf = distinctBy;
        }
        // In this mode the variants are ignored and the selected item is appended only if its id
        // is absent. For example, [A,B] with C selected gives [A,B,C], while B selected leaves
        // [A,B].
        if (selectedChannelOnly) {
            boolean z = false;
            if (!list.isEmpty()) {
                Iterator it = list.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    } else if (Intrinsics.areEqual(((CatalogItem) it.next()).getId(), selected.getId())) {
                        z = true;
                        break;
                    }
                }
            }
            if (!z) {
                List plus = CollectionsKt.plus(list, selected);
                HashSet<String> hashSet3 = new HashSet<>();
                list = new ArrayList<>();
                for (Object obj : plus) {
                    CatalogItem catalogItem4 = (CatalogItem) obj;
                    if (hashSet3.add(catalogItem4.getId())) {
                        list.add(catalogItem4);
                    }
                }
            }
        } else {
            // Family keys come from the variants plus the selected item. Blank keys are dropped,
            // so channels whose key is blank are never grouped together by that blank key.
            List plus = CollectionsKt.plus(listOf, selected);
            ArrayList<String> arrayList3 = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(plus, 10));
            Iterator it2 = plus.iterator();
            while (it2.hasNext()) {
                arrayList3.add((String) familyKey.invoke(((CatalogItem) it2.next()).getTitle()));
            }
            ArrayList<String> arrayList4 = new ArrayList<>();
            for (String str : arrayList3) {
                if (!StringsKt.isBlank(str)) {
                    arrayList4.add(str);
                }
            }
            Set<String> set = CollectionsKt.toSet(arrayList4);
            // A related channel is one with the selected id or a family key in the set. For
            // example, [A,S,B,S2] with S and S2 related and variants [V1,V2] gives [A,V1,V2,B].
            ArrayList arrayList5 = new ArrayList(list.size() + listOf.size());
            boolean z2 = false;
            // Related channels are replaced, at the first one's place, by the variant list
            for (CatalogItem catalogItem3 : list) {
                if (!isRelated(familyKey, selected, set, catalogItem3)) {
                    arrayList5.add(catalogItem3);
                } else if (!z2) {
                    CollectionsKt.addAll(arrayList5, listOf);
                    z2 = true;
                }
            }
            // If no channel is related, the variants are appended at the end instead.
            if (!z2) {
                CollectionsKt.addAll(arrayList5, listOf);
            }
            // The final pass keeps the first item for each id. A variant whose id already sits
            // earlier as an unrelated channel therefore keeps that earlier place.
            HashSet<String> hashSet4 = new HashSet<>();
            list = new ArrayList<>();
            for (Object obj : arrayList5) {
                CatalogItem catalogItem5 = (CatalogItem) obj;
                if (hashSet4.add(catalogItem5.getId())) {
                    list.add(catalogItem5);
                }
            }
        }
        return new LivePlayerBrowseContext(categoryKey, homeGroupId, selectedChannelOnly ? null : tile, selectedChannelOnly, list);
    }

    /**
     * The context applies only when the category key and home group match and the current item is
     * live. It then needs the current id to be among the channels, or else a matching non-blank
     * family key.
     */
    public static final boolean appliesTo(LivePlayerBrowseContext context, String categoryKey, String homeGroupId, CatalogItem current, Function1 familyKey) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(categoryKey, "categoryKey");
        Intrinsics.checkNotNullParameter(current, "current");
        Intrinsics.checkNotNullParameter(familyKey, "familyKey");
        if (!Intrinsics.areEqual(context.getCategoryKey(), categoryKey) || !Intrinsics.areEqual(context.getHomeGroupId(), homeGroupId) || !Intrinsics.areEqual(current.getKind(), "live")) {
            return false;
        }
        List<CatalogItem> channels = context.getChannels();
        boolean z = false;
        if (!(channels instanceof Collection) || !channels.isEmpty()) {
            Iterator<CatalogItem> it = channels.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (Intrinsics.areEqual(((CatalogItem) it.next()).getId(), current.getId())) {
                    z = true;
                    break;
                }
            }
        }
        if (!z) {
            // When the id is not found, the family key of the title is tried. A blank key ends
            // with false through the final return.
            String invoke = (String) familyKey.invoke(current.getTitle());
            if (!StringsKt.isBlank(invoke)) {
                List<CatalogItem> channels2 = context.getChannels();
                if (!(channels2 instanceof Collection) || !channels2.isEmpty()) {
                    Iterator<CatalogItem> it2 = channels2.iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        } else if (Intrinsics.areEqual(familyKey.invoke(((CatalogItem) it2.next()).getTitle()), invoke)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return z;
    }

    /**
     * True when the candidate has the selected item's id, or when its non-blank family key is in
     * the given set.
     */
    private static final boolean isRelated(Function1 function1, CatalogItem catalogItem, Set<String> set, CatalogItem catalogItem2) {
        String invoke = (String) function1.invoke(catalogItem2.getTitle());
        return Intrinsics.areEqual(catalogItem2.getId(), catalogItem.getId()) || (!StringsKt.isBlank(invoke) && set.contains(invoke));
    }
}
