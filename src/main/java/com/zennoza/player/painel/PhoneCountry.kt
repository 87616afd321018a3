/*
 * Holds a dialing country and derives its flag asset path from the lowercased region code.
 */
package com.zennoza.player.painel

import java.util.Locale

data class PhoneCountry(
    val regionCode: String,
    val name: String,
    val callingCode: String,
) {
    val flagAssetPath: String
        get() = "country-flags/${regionCode.lowercase(Locale.US)}.png"

    val label: String
        get() = name
}
