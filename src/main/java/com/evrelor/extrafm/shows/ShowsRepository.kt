/*
 * Keeps one in-memory, process-wide cache of the last fetched shows together with the time they
 * were stored. The view model checks this time to choose between the network and the cache.
 */
package com.evrelor.extrafm.shows

import com.evrelor.extrafm.services.network.model.ShowDto

object ShowsRepository {
  private var showsLastUpdatedTime = SHOWS_NEVER_UPDATED
  private val shows = ArrayList<ShowDto>()

  /**
   * Returns a copy, so callers cannot change the cached list.
   */
  fun getShows(): List<ShowDto> = shows.toList()

  /**
   * Starting from 0, the difference is the full current time in milliseconds, so the cache counts
   * as expired until the first update. If it was updated at T, it is still fresh at T+29min and
   * expired at T+30min.
   */
  fun isShowCacheTimeExpired() =
    System.currentTimeMillis() - showsLastUpdatedTime >= SHOW_CACHE_DURATION_IN_MILLIS

  fun updateShows(newShows: List<ShowDto>) {
    shows.clear()
    shows.addAll(newShows)
    showsLastUpdatedTime = System.currentTimeMillis()
  }

  private const val SHOWS_NEVER_UPDATED = 0L

  private const val SHOW_CACHE_DURATION_IN_MILLIS = 30 * 60 * 1000L // 30 mins
}
