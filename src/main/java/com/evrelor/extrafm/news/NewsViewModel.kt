/*
 * Fetches the news feed once per loadData call and publishes the outcome through mArticleList. A
 * successful response publishes its body; any other outcome publishes null, and the failure is
 * sent to Crashlytics.
 */
package com.evrelor.extrafm.news

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evrelor.extrafm.services.model.ArticleDto
import com.evrelor.extrafm.services.network.contract.ApiService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Loads the news feed; a failed load posts null, so the fragment shows its no-data text.
 */
class NewsViewModel : ViewModel() {

    /**
     * Observers get either the article list or null. A successful response with no body also
     * yields null.
     */
    val mArticleList: MutableLiveData<List<ArticleDto>> = MutableLiveData()

    fun loadData() {
        ApiService.apiService.getNewsFeed().enqueue(object : Callback<List<ArticleDto>> {
            override fun onResponse(call: Call<List<ArticleDto>>, response: Response<List<ArticleDto>>) {
                if (response.isSuccessful) {
                    // Setting value rather than posting it needs the main thread, which is where
                    // Retrofit's Android callbacks arrive.
                    mArticleList.value = response.body()
                } else {
                    mArticleList.value = null
                    FirebaseCrashlytics.getInstance().recordException(RuntimeException("load news request not successful, resp:" + response.raw()))
                }
            }

            override fun onFailure(call: Call<List<ArticleDto>>, t: Throwable) {
                mArticleList.value = null
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        })
    }
}
