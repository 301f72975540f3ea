// Stand-in for ExoPlayer 2's media source API: keeps the stream's address and where to read it.
package com.google.android.exoplayer2.source

import android.net.Uri

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory

interface MediaSource

class TrackGroupArray

class ExtractorMediaSource(val dataSourceFactory: OkHttpDataSourceFactory, val uri: Uri) : MediaSource {

    class Factory(private val dataSourceFactory: OkHttpDataSourceFactory) {

        /**
         * The extractors factory is ignored.
         */
        fun setExtractorsFactory(extractorsFactory: DefaultExtractorsFactory) = this

        fun createMediaSource(uri: Uri) = ExtractorMediaSource(dataSourceFactory, uri)
    }
}
