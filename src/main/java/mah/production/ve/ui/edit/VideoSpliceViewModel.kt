/*
 * Loads metadata for a set of clips and joins those clips into one video file with FFmpeg.
 * getVideoInfo reads each path's info and posts the whole batch at once. spliceVideo runs a chain
 * of commands inside one Flowable. If the first clip's rotation is not zero, it re-encodes that
 * clip first. It then stream-copies every clip into a TS file and concatenates those TS files into
 * the final output. Results reach the UI only through the LiveData fields, and a finished splice
 * is also scanned into the album and saved as a Production record.
 */
package mah.production.ve.ui.edit

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.exoplayer2.util.Log
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegProgress
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import mah.production.ve.core.VideoHelper
import mah.production.ve.core.VideoInfo
import mah.production.ve.framework.rxjava.RxSchedulers
import mah.production.ve.framework.rxjava.guard
import mah.production.ve.framework.utils.AlbumUtils
import mah.production.ve.repository.db.ProDatabase
import mah.production.ve.repository.db.Production
import mah.production.ve.ui.common.BaseVideoEditModel
import mah.production.ve.utils.FilesUtils

class VideoSpliceViewModel : BaseVideoEditModel() {

    /**
     * Used as the log tag for every FFmpeg command and progress line below.
     */
    val tag: String = VideoSpliceViewModel::class.java.canonicalName

    /**
     * Each private MutableLiveData is exposed below as read-only LiveData, so only this class
     * posts to them.
     */
    private val _videoInfo = MutableLiveData<List<VideoInfo>>()
    /**
     * The posted value is always an empty string, so observers should treat it only as a
     * completion signal.
     */
    private val _spliceVideoSuccess = MutableLiveData<String>()
    private val _spliceVideoError = MutableLiveData<String>()

    val videoInfos: LiveData<List<VideoInfo>> = _videoInfo
    val spliceVideoSuccess: LiveData<String> = _spliceVideoSuccess
    val spliceVideoError: LiveData<String> = _spliceVideoError

    /**
     * Collects the results of one getVideoInfo run and is posted whole on completion. The next run
     * clears it first.
     */
    private val videoInfoCache = mutableListOf<VideoInfo>()

    fun getVideoInfo(videoPath: ArrayList<String>) {
        // reset list
        videoInfoCache.clear()

        RxSchedulers.schedule(
                Observable.fromIterable(videoPath).flatMap {
                    // A clip that cannot be read is left out, so the others still reach the list.
                    VideoHelper.getVideoInfo(it, 1, VideoHelper.ThumbnailSize.BIG).toObservable()
                            .doOnError { e -> e.printStackTrace() }.onErrorResumeNext(Observable.empty())
                }
        ).subscribe({
            // Errors from single clips are swallowed upstream, so each item that arrives here is a
            // readable clip.
            videoInfoCache.add(it)
        }, {
            // Reached only on a failure outside the per-clip reads, and then the completion
            // callback, and so the post, does not run.
            it.printStackTrace()
        }, {
            // Posted only on completion, so observers get the whole batch at once.
            _videoInfo.postValue(videoInfoCache)
        }).guard(this)
    }

    /**
     * The chain is fixed: optional rotation fix, then per-clip TS conversion, then one concat. Any
     * FFmpeg error ends the Flowable and posts its message to spliceVideoError.
     */
    fun spliceVideo(videoInfos: ArrayList<VideoInfo>, context: Context) {
        Flowable.create<RxFFmpegProgress>({
            val outVideoTsPathList = mutableListOf<String>()

            // revise output
            val rotation = videoInfos.first().rotation
            // Only the first clip's rotation is checked, and a null rotation counts as needing the
            // fix. For example, 90 runs the re-encode, while 0 skips it.
            if (rotation == null || rotation != 0) {
                val outVideoCacheMp4Path = FilesUtils.genOutVideoCacheMp4Path(context)
                val revise = mutableListOf<String>()
                        .also {
                            it.add("ffmpeg")
                            it.add("-i")
                            it.add(videoInfos.first().videoPath)
                            it.add("-vf")
                            // A video filter forces a re-encode rather than a stream copy.
                            // ultrafast trades output size for speed, and -threads 5 sets the
                            // encoder thread count.
                            it.add("rotate=0")
                            it.add("-threads")
                            it.add("5")
                            it.add("-preset")
                            it.add("ultrafast")
                            it.add(outVideoCacheMp4Path)
                        }.also {
                            Log.d(tag, "FFmpeg commands: ${it.joinToString(" ")}")
                        }
                RxFFmpegInvoke.getInstance().runCommand(revise.toTypedArray(), object : RxFFmpegInvoke.IFFmpegListener {
                    // The loop below reads videoInfos.first().videoPath, so it only picks up the
                    // rotated file once this callback has run.
                    override fun onFinish() {
                        // 替换第一个
                        videoInfos.first().videoPath = outVideoCacheMp4Path
                    }

                    override fun onProgress(progress: Int, progressTime: Long) {
                        it.onNext(RxFFmpegProgress(RxFFmpegSubscriber.STATE_PROGRESS, progress, progressTime))
                        // The log divides progressTime by 1,000,000 to show seconds, so a value of
                        // 2,500,000 logs as 2.5.
                        Log.d(tag, "FFmpeg 已处理progressTime:${progressTime.toDouble() / 1000000}秒")
                    }

                    override fun onCancel() {
                        // A cancel is passed on as an item, not as an error or completion, so it
                        // does not end the Flowable.
                        it.onNext(RxFFmpegProgress(RxFFmpegSubscriber.STATE_CANCEL))
                    }

                    override fun onError(message: String) {
                        // tryOnError signals only while the emitter is still open, so a failure
                        // that comes after the first one is dropped instead of being raised as
                        // undeliverable.
                        it.tryOnError(Throwable(message))
                    }

                })
            }

            for (videoInfo in videoInfos) {

                val outputVideoTsPath = FilesUtils.genOutVideoCacheTsPath(context)
                mutableListOf<String>().also {
                    it.add("ffmpeg")
                    it.add("-i")
                    it.add(videoInfo.videoPath)
                    it.add("-vcodec")
                    // Both streams are copied without re-encoding. The h264_mp4toannexb filter
                    // rewrites H.264 into the start-code form that MPEG-TS needs.
                    it.add("copy")
                    it.add("-acodec")
                    it.add("copy")
                    it.add("-vbsf")
                    it.add("h264_mp4toannexb")
                    it.add(outputVideoTsPath)
                }.also {
                    Log.d(tag, "FFmpeg commands: ${it.joinToString(" ")}")
                }.apply {
                    RxFFmpegInvoke.getInstance().runCommand(this.toTypedArray(), object : RxFFmpegInvoke.IFFmpegListener {
                        override fun onFinish() {
                            // A TS path joins the concat list only when its conversion finishes,
                            // so a clip that fails or is cancelled is missing from the output.
                            outVideoTsPathList.add(outputVideoTsPath)
                        }

                        override fun onProgress(progress: Int, progressTime: Long) {
                            it.onNext(RxFFmpegProgress(RxFFmpegSubscriber.STATE_PROGRESS, progress, progressTime))
                        }

                        override fun onCancel() {
                            it.onNext(RxFFmpegProgress(RxFFmpegSubscriber.STATE_CANCEL))
                        }

                        override fun onError(message: String) {
                            it.tryOnError(Throwable(message))
                        }

                    })
                }
            }

            val outVideoFilePath = FilesUtils.genOutVideoFilePath()
            mutableListOf<String>().also {
                it.add("ffmpeg")
                it.add("-i")
                // The concat protocol joins the files in list order. For example, a.ts and b.ts
                // give "concat:a.ts|b.ts".
                it.add("concat:${outVideoTsPathList.joinToString("|")}")
                it.add("-vcodec")
                it.add("copy")
                it.add("-acodec")
                it.add("copy")
                it.add("-absf")
                // Converts the ADTS-framed AAC that TS carries into the form that the output
                // container stores.
                it.add("aac_adtstoasc")
                it.add(outVideoFilePath)
            }.also {
                Log.d(tag, "FFmpeg splice commands: ${it.joinToString(" ")}")
            }.apply {
                RxFFmpegInvoke.getInstance().runCommand(this.toTypedArray(), object : RxFFmpegInvoke.IFFmpegListener {
                    override fun onFinish() {
                        // Completion is signalled before the album scan and the database insert
                        // run.
                        it.onComplete()
                        AlbumUtils.scanFile(context, outVideoFilePath)
                        ProDatabase.insertPro(Production(path = outVideoFilePath, type = Production.TYPE_VIDEO))
                    }

                    override fun onProgress(progress: Int, progressTime: Long) {
                        it.onNext(RxFFmpegProgress(RxFFmpegSubscriber.STATE_PROGRESS, progress, progressTime))
                    }

                    override fun onCancel() {
                        it.onNext(RxFFmpegProgress(RxFFmpegSubscriber.STATE_CANCEL))
                    }

                    override fun onError(message: String) {
                        it.tryOnError(Throwable(message))
                    }
                })
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ }, {
                    // Carries the FFmpeg error text wrapped by tryOnError above.
                    _spliceVideoError.postValue(it.message)
                }, {
                    _spliceVideoSuccess.postValue("")
                }).guard(this)
    }
}
