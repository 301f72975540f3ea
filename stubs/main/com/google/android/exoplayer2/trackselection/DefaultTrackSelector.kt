// Stand-in for ExoPlayer 2's track selection API; the plain player has one track and selects none.
package com.google.android.exoplayer2.trackselection

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter

class TrackSelectionArray

class AdaptiveTrackSelection {
    class Factory(bandwidthMeter: DefaultBandwidthMeter)
}

/**
 * Selects no tracks; its factory is ignored.
 */
class DefaultTrackSelector(trackSelectionFactory: AdaptiveTrackSelection.Factory)
