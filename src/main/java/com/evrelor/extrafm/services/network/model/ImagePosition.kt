/*
 * Declares an annotation kept at runtime, with its two allowed position strings as constants in
 * the companion.
 */
package com.evrelor.extrafm.services.network.model

import kotlin.annotation.AnnotationRetention

@Retention(AnnotationRetention.RUNTIME)
annotation class ImagePosition {

    companion object {
        const val LEFT = "LEFT"
        const val RIGHT = "RIGHT"
    }

}
