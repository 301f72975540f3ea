/*
 * Declares a string annotation whose values lint limits to the BIG and SMALL constants.
 */
package com.evrelor.extrafm.services.network.model

import androidx.annotation.StringDef
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Retention(AnnotationRetention.RUNTIME)
@StringDef(ShowType.SMALL, ShowType.BIG)
annotation class ShowType {
    companion object {
        const val BIG = "BIG"
        const val SMALL = "SMALL"
    }
}
