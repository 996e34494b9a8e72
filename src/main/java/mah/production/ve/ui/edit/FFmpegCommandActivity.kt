/*
 * Runs a user-typed FFmpeg command and streams the engine's log into a scrolling text view. The
 * log listener is registered through the view model in initLoad, and the base class's export
 * action starts the command. A flag stops a second command from starting while one is still
 * running. FFmpeg debug output stays enabled for as long as this screen is alive.
 */
package mah.production.ve.ui.edit

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders

import com.google.android.exoplayer2.util.Log

import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import kotlinx.android.synthetic.main.activity_ffmpeg_command.*

import mah.production.ve.R
import mah.production.ve.ui.common.BaseVideoActivity

class FFmpegCommandActivity : BaseVideoActivity() {
    private lateinit var viewModel: FFmpegCommandViewModel
    /**
     * Set when a command starts and cleared only in onFinish or onError.
     */
    private var isRunFfmpeg = false
    override fun doOnCreate(savedInstanceState: Bundle?) {
        super.doOnCreate(savedInstanceState)
        setContentView(R.layout.activity_ffmpeg_command)
        viewModel = ViewModelProviders.of(this)[FFmpegCommandViewModel::class.java]
    }

    override fun initView() {
        super.initView()
        initActionBar(R.string.ffmpeg_command)
        // Paired with setDebug(false) in onDestroy.
        RxFFmpegInvoke.getInstance().setDebug(true)
    }

    override fun initLoad() {
        super.initLoad()
        viewModel.listenerLog {
            // Views are only updated on the UI thread, so each line is posted there, appended with
            // a newline, and the scroll view is pinned to the bottom.
            runOnUiThread {
                logs.append(it)
                logs.append("\n")
                scrollView.fullScroll(ScrollView.FOCUS_DOWN)
            }
        }
    }

    override fun exportVideo() {
        super.exportVideo()
        runCommand(command)
    }

    private fun runCommand(view: View) {
        if (isRunFfmpeg) {
            return
        }
        isRunFfmpeg = true
        try {
            val command = (view as? EditText)?.text?.toString() ?: return
            Log.d(tag, "command: $command")
            // The text is split on every single space, so quotes are not honoured and repeated
            // spaces produce empty arguments.
            RxFFmpegInvoke.getInstance()
                .runCommandRxJava(command.split(" ").toTypedArray())
                .subscribe(object : RxFFmpegSubscriber() {
                    override fun onFinish() {
                        Log.d(tag, "finish")
                        Toast.makeText(this@FFmpegCommandActivity, "finish", Toast.LENGTH_SHORT).show()
                        isRunFfmpeg = false
                    }

                    override fun onProgress(progress: Int, progressTime: Long) {
                    }

                    override fun onCancel() {
                    }

                    override fun onError(message: String) {
                        Log.d(tag, message)
                        Toast.makeText(this@FFmpegCommandActivity, message, Toast.LENGTH_SHORT).show()
                        isRunFfmpeg = false
                    }
                })
        } catch (e: Throwable) {
            e.printStackTrace()
            Toast.makeText(this, e.message ?: "", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        RxFFmpegInvoke.getInstance().setDebug(false)
    }
}
