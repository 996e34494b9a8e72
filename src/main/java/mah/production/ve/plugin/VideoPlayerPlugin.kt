/*
 * Builds a player for a local video file, hands it to a player view and a separate control view,
 * and ties its lifetime to lifecycle callbacks. initPlayer must run first: until then all three
 * fields stay null and the lifecycle overrides do nothing. onResume and onPause are forwarded to
 * the player view, and onDestroy releases the player.
 */
package mah.production.ve.plugin

import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import java.io.File
import mah.production.ve.framework.plugin.BasePlugin

class VideoPlayerPlugin : BasePlugin() {

    var player: SimpleExoPlayer? = null

    var playerView: PlayerView? = null

    var playerControlView: PlayerControlView? = null

    fun initPlayer(
        playerView: PlayerView,
        playerControlView: PlayerControlView,
        videoPath: String
    ) {
        player = SimpleExoPlayer.Builder(context).build()
        this.playerView = playerView
        this.playerControlView = playerControlView
        val dataSourceFactory = DefaultDataSourceFactory(
            context,
            Util.getUserAgent(context, "VE")
        )
        // The path is wrapped with Uri.fromFile, so videoPath must be a filesystem path, not a URI
        // string.
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.fromFile(File(videoPath)))
        player?.prepare(videoSource)
        // NEXT_SYNC makes seeks land on the next sync frame at or after the requested position,
        // which is faster but less exact.
        player?.setSeekParameters(SeekParameters.NEXT_SYNC)
        playerView.player = player
        playerControlView.player = player
        // Hides the view's own controller, so only the separate PlayerControlView drives playback.
        playerView.useController = false
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        playerView?.onResume()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        playerView?.onPause()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        player?.release()
    }
}
