/*
 * Joins the video files passed in the launching intent into one file, in an order the user sets by
 * dragging clips in a two-column grid. The view model loads clip metadata, which fills the adapter
 * and the `videos` field. `exportVideo` writes the adapter's current order into an FFmpeg concat
 * list and runs FFmpeg through RxFFmpeg, which reports progress to an `ExportVideoDialog`. When
 * FFmpeg finishes, the output is scanned into the album and stored as a `Production`. `doOnCreate`
 * must set `videoPaths` and `viewModel` before `initLoad` runs, and `initView` must create
 * `adapter` before either observer fires.
 */
package mah.production.ve.ui.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.util.Log
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlinx.android.synthetic.main.activity_video_splice.*
import mah.production.ve.R
import mah.production.ve.core.VideoInfo
import mah.production.ve.framework.utils.AlbumUtils
import mah.production.ve.repository.db.ProDatabase
import mah.production.ve.repository.db.Production
import mah.production.ve.ui.common.BaseVideoActivity
import mah.production.ve.ui.common.ExportVideoDialog
import mah.production.ve.utils.FilesUtils
import org.jetbrains.anko.alert
import org.jetbrains.anko.dip

class VideoSpliceActivity : BaseVideoActivity() {

    private lateinit var viewModel: VideoSpliceViewModel

    private lateinit var adapter: VideoAdapter
    private lateinit var recyclerViewDragDropManager: RecyclerViewDragDropManager

    /**
     * The last list the view model emitted; `exportVideo` reads its first thumbnail, while clip
     * order and sizes come from `adapter.videos`.
     */
    private var videos: List<VideoInfo>? = null

    private lateinit var videoPaths: ArrayList<String>

    companion object {
        // The paths travel under the "video_paths" extra, the same key `doOnCreate` reads.
        fun startActivity(context: Context, videoPath: ArrayList<String>) {
            val intent = Intent(context, VideoSpliceActivity::class.java)
            intent.putStringArrayListExtra("video_paths", videoPath)
            context.startActivity(intent)
        }
    }

    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)
        setContentView(R.layout.activity_video_splice)

        videoPaths = intent.getStringArrayListExtra("video_paths")
        viewModel = ViewModelProviders.of(this).get(VideoSpliceViewModel::class.java)
    }

    override fun initView() {
        initActionBar(R.string.title_video_splice)

        adapter = VideoAdapter()
        recyclerViewDragDropManager = RecyclerViewDragDropManager()

        // A drag starts only after a 750 ms long press, never from a plain move, so a short touch
        // can still scroll the grid.
        recyclerViewDragDropManager.setInitiateOnLongPress(true)
        recyclerViewDragDropManager.setInitiateOnMove(false)
        recyclerViewDragDropManager.setLongPressTimeout(750)

        recyclerViewDragDropManager.setDragStartItemAnimationDuration(250)
        recyclerViewDragDropManager.setDraggingItemAlpha(0.8f)
        // The dragged item is drawn at 80% opacity and tilted 10 degrees, with no scaling.
        recyclerViewDragDropManager.setDraggingItemScale(1.0f)
        recyclerViewDragDropManager.setDraggingItemRotation(10.0f)

        // The drag manager's wrapper, not `adapter` itself, is installed on the list so that it
        // can intercept drags.
        val wrappedAdapter = recyclerViewDragDropManager.createWrappedAdapter(adapter)

        recyclerView.layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
        recyclerView.adapter = wrappedAdapter
        recyclerView.itemAnimator = DraggableItemAnimator()

        recyclerView.addItemDecoration(GridItemDecoration(dip(8)))

        // Attached last, after the layout manager, wrapped adapter and animator are in place.
        recyclerViewDragDropManager.attachRecyclerView(recyclerView)
    }

    override fun initObserver() {
        // Keeps both the field and the adapter in step with each emitted list.
        viewModel.videoInfos.observe(this, Observer {
            videos = it
            adapter.updateVideoInfo(it)
        })


        // Sets the dialog to 100% and asks the user to confirm before the screen closes.
        viewModel.spliceVideoSuccess.observe(this, Observer {
            exportVideoDialog?.setProgress(100.0)
            exportVideoSuccess()
        })
    }

    override fun initLoad() {
        super.initLoad()

        viewModel.getVideoInfo(videoPaths)
    }

    override fun exportVideo() {
        // Nothing is exported until at least one clip has loaded.
        if (adapter.videos.isEmpty()) return
        // Each entry is written as one `file '<path>'` line in adapter order, with no newline
        // after the last, so the output follows the grid order.
        val txtFile = FilesUtils.genOutVideoCacheFilesTxt(this)

        adapter.videos.forEachIndexed { index, videoInfo ->
            // Single quotes inside a quoted concat-list path are escaped as '\''
            txtFile.appendText("file '${videoInfo.videoPath.replace("'", "'\\''")}'")
            if (index < adapter.videos.size - 1) {
                txtFile.appendText("\n")
            }
        }

        val outVideoPath = FilesUtils.genOutVideoFilePath()

        val cmdList = arrayListOf<String>()
        cmdList.add("ffmpeg")
        cmdList.add("-f")
        cmdList.add("concat")
        // `-safe 0` lets the concat demuxer accept absolute paths; `-c copy` joins the streams
        // without re-encoding, so the clips must share compatible stream parameters.
        cmdList.add("-safe")
        cmdList.add("0")
        cmdList.add("-i")
        cmdList.add(txtFile.absolutePath)
        cmdList.add("-c")
        cmdList.add("copy")
        cmdList.add(outVideoPath)
        Log.d(tag, "FFmpeg commands: ${cmdList.joinToString(" ")}")

        exportVideoDialog = ExportVideoDialog(this)
        // The dialog is sized from the first clip and shows the first thumbnail from `videos`.
        exportVideoDialog?.show(adapter.videos[0].width, adapter.videos[0].height, videos!![0].bitmap[0])
        // The subscription is kept in the inherited `exportDisposable` field.
        exportDisposable = RxFFmpegInvoke.getInstance()
            .runCommandRxJava(cmdList.toTypedArray())
            .subscribeWith(object : RxFFmpegSubscriber() {
                override fun onFinish() {
                    Log.d(tag, "FFmpeg onFinish")
                    // Makes the new file visible to gallery apps before it is recorded as a
                    // `Production` and reported through `exportSuccess`.
                    AlbumUtils.scanFile(baseContext, outVideoPath)

                    val production = Production(path = outVideoPath)
                    ProDatabase.insertPro(production)

                    exportVideoDialog?.finishProgress()
                    exportSuccess(production)
                }

                // `progressTime` is logged in seconds by dividing it by one million.
                override fun onProgress(progress: Int, progressTime: Long) {
                    Log.d(tag, "FFmpeg 已处理progressTime:${progressTime.toDouble() / 1000000}秒")
                    exportVideoDialog?.setProgress(progress.toDouble())
                }

                // Cancelling and errors both just close the dialog; only an error also shows
                // FFmpeg's message.
                override fun onCancel() {
                    Log.d(tag, "FFmpeg onCancel")
                    exportVideoDialog?.dismiss()
                }

                override fun onError(message: String) {
                    Log.d(tag, "FFmpeg onError $message")
                    exportVideoDialog?.dismiss()
                    Toast.makeText(this@VideoSpliceActivity, message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun exportVideoSuccess() {
        alert {
            isCancelable = false
            message = getString(R.string.export_video_success_hint)
            positiveButton(android.R.string.yes) {
                exportVideoDialog?.dismiss()
                finish()
            }
        }.show()
    }

    override fun onPause() {
        // Cancels any drag in progress so it does not carry on after the screen is left.
        recyclerViewDragDropManager.cancelDrag()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Closes a dialog that may still be showing, then frees the drag manager.
        exportVideoDialog?.dismiss()
        recyclerViewDragDropManager.release()
    }
}
