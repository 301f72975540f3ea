/*
 * Keeps one shared mutable flag, isOnline, which starts as false.
 */
package com.evrelor.extrafm.playlist

object XfireState {
    var isOnline = false
}
