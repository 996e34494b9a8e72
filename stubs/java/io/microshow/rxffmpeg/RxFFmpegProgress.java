// Stand-in for RxFFmpeg's RxFFmpegProgress: one event of an ffmpeg run (state, percent done,
// output time reached in microseconds).
package io.microshow.rxffmpeg;

public class RxFFmpegProgress {
    public int state;
    public int progress;
    public long progressTime;

    public RxFFmpegProgress(int state) {
        this(state, 0, 0);
    }

    public RxFFmpegProgress(int state, int progress, long progressTime) {
        this.state = state;
        this.progress = progress;
        this.progressTime = progressTime;
    }
}
