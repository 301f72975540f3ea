// Stand-in for ExoPlayer 2's bandwidth meter; the plain player does not measure.
package com.google.android.exoplayer2.upstream

/**
 * Measures nothing, unlike the library's meter.
 */
class DefaultBandwidthMeter
