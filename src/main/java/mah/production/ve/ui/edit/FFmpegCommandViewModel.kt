package mah.production.ve.ui.edit

import io.reactivex.Single
import java.io.BufferedReader
import java.io.InputStreamReader
import mah.production.ve.framework.rxjava.RxSchedulers
import mah.production.ve.framework.rxjava.guard
import mah.production.ve.ui.common.BaseVideoEditModel

class FFmpegCommandViewModel : BaseVideoEditModel() {

    // One logcat process at a time: a new listener replaces it, and clearing the view model ends it
    @Volatile
    private var logcat: Process? = null

    // Streams the FFmpeg log lines from logcat to the callback
    fun listenerLog(callbck: (String) -> Unit) {

        // The read loop blocks for as long as logcat keeps running, so the work is wrapped in a
        // Single and handed to RxSchedulers instead of running in the caller.
        RxSchedulers.schedule(Single.fromCallable {
            try {
                // "-s TAG_FFMPEG:V" silences every tag except TAG_FFMPEG, and "-v raw" drops the
                // header, so each line is only the message.
                val cmdLogcat = "logcat -v raw -s TAG_FFMPEG:V"
                logcat?.destroy()
                val process = Runtime.getRuntime().exec(cmdLogcat)
                logcat = process
                val bufferedReader = BufferedReader(
                    InputStreamReader(process.inputStream)
                    , 100 * 512
                )

                // readLine returns null only once the logcat process closes its output.
                var line: String? = bufferedReader.readLine()
                while (line != null) {
                    callbck(line)
                    line = bufferedReader.readLine()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
            .subscribe()
            .guard(this)
    }

    override fun onCleared() {
        super.onCleared()
        logcat?.destroy()
    }
}
