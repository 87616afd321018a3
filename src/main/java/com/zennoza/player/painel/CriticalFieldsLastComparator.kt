/*
 * Orders strings so that those in SupportUploadClient.criticalFields sort first; all other pairs
 * compare equal.
 */
package com.zennoza.player.painel

private class CriticalFieldsLastComparator : Comparator<String> {
    override fun compare(first: String, second: String): Int = compareValues(
        if (first in SupportUploadClient.criticalFields) 0 else 1,
        if (second in SupportUploadClient.criticalFields) 0 else 1
    )
}
