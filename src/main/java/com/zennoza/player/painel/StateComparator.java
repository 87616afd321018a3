/*
 * Raw Comparator that hands each comparison to a static function along with the stored Function2:
 * mode 0 uses compareWithFunction, any other mode compareCountries, and the result is returned
 * unchanged.
 */
package com.zennoza.player.painel;

import java.util.Comparator;
import kotlin.jvm.functions.Function2;

public final class StateComparator implements Comparator {
    public final int mode;
    public final Function2 state;

    @Override public final int compare(Object obj, Object obj2) {
        switch (mode) {
            case 0:
                return CatalogEpisodePresentationKt.compareWithFunction(this.state, obj, obj2);
            default:
                return PhoneCountryDirectory.compareCountries(this.state, obj, obj2);
        }
    }

    public StateComparator(Function2 function, int i) {
        this.mode = i;
        this.state = function;
    }
}
