/*
 * The countries the trial form offers for a phone number: region code and calling code, named in
 * Portuguese by the platform's locale data and sorted by name. Brasil is the default.
 */
package com.zennoza.player.painel

import java.text.Collator
import java.util.Locale

object PhoneCountryDirectory {
    private val portuguese = Locale("pt", "BR")
    private val callingCodes = listOf(
        "BR" to "55", "PT" to "351", "AO" to "244", "MZ" to "258", "CV" to "238", "AR" to "54", "BO" to "591",
        "CL" to "56", "CO" to "57", "PY" to "595", "PE" to "51", "UY" to "598", "US" to "1", "ES" to "34",
        "IT" to "39", "FR" to "33", "DE" to "49", "GB" to "44", "JP" to "81",
    )

    /** Every offered country, by name in Portuguese order. */
    @JvmStatic
    fun countries(): List<PhoneCountry> {
        val collator = Collator.getInstance(portuguese)
        return callingCodes.map { (region, code) -> PhoneCountry(region, Locale("", region).getDisplayCountry(portuguese), code) }
            .sortedWith(StateComparator({ a: Any?, b: Any? -> collator.compare((a as PhoneCountry).name, (b as PhoneCountry).name) }, 1))
    }

    @JvmStatic
    fun defaultCountry(): PhoneCountry = countries().first { it.regionCode == "BR" }

    /** The comparison a country sort hands over: [compare]'s result as an Int. */
    @JvmStatic
    fun compareCountries(compare: Function2<Any?, Any?, Any?>, a: Any?, b: Any?): Int = (compare(a, b) as Number).toInt()
}
