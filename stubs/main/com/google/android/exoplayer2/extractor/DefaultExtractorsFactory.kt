// Stand-in for ExoPlayer 2's extractors factory; the plain player needs no extractors.
package com.google.android.exoplayer2.extractor

/**
 * Holds no extractors, unlike the library's factory.
 */
class DefaultExtractorsFactory
