/*
 * Loads shows for the fragment and publishes them through showsList. When the cache has expired it
 * fetches asynchronously through Retrofit. Otherwise it publishes the cached list right away. Only
 * a successful, non-empty body is sorted, stored in the repository and then published.
 */
package com.evrelor.extrafm.shows

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evrelor.extrafm.services.network.contract.ApiService
import com.evrelor.extrafm.services.network.model.ShowDto

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ShowsViewModel(
  private val apiService: ApiService,
  private val showsRepository: ShowsRepository
) : ViewModel() {
  val showsList = MutableLiveData<List<ShowDto>>()

  fun loadShows() {
    if (showsRepository.isShowCacheTimeExpired()) {
      apiService.getShows().enqueue(object : Callback<List<ShowDto>> {
        override fun onResponse(call: Call<List<ShowDto>>, response: Response<List<ShowDto>>) {
          // A null or empty body leaves the cache untouched, so the old cache stays expired and
          // the next load retries; an empty list is published for the no-data text.
          if (!response.isSuccessful) FirebaseCrashlytics.getInstance().recordException(RuntimeException("load shows not successful, resp:${response.raw()}"))
          if (response.body().isNullOrEmpty()) showsList.value = emptyList()
          response.body()?.let { newShows ->
            if (newShows.isNotEmpty()) {
              // sortedBy is ascending and stable, so priorities 3, 1, 2 become 1, 2, 3, and ties
              // keep the order the server sent.
              newShows.sortedBy { show -> show.priority }.also {
                showsRepository.updateShows(it)
                showsList.value = it
              }
            }
          }
        }

        // On a transport failure an empty list is published and the cache is left unchanged, so
        // the next call tries the network again.
        override fun onFailure(call: Call<List<ShowDto>>, t: Throwable) {
          showsList.value = emptyList()
          FirebaseCrashlytics.getInstance().recordException(t)
        }
      })
    } else {
      // The cached path sets the value synchronously, so the observer gets it during this call.
      showsList.value = showsRepository.getShows()
    }
  }
}
