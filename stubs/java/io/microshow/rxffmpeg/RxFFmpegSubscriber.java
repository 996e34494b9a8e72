// Stand-in for RxFFmpeg's RxFFmpegSubscriber: turns the events of RxFFmpegInvoke.runCommandRxJava
// into onProgress / onFinish / onCancel calls, and a failed run into onError(message).
package io.microshow.rxffmpeg;

import io.reactivex.subscribers.DisposableSubscriber;

public abstract class RxFFmpegSubscriber extends DisposableSubscriber<RxFFmpegProgress> {
    public static final int STATE_PROGRESS = 0;
    public static final int STATE_FINISH = 1;
    public static final int STATE_CANCEL = 2;

    public abstract void onFinish();

    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);

    @Override
    public void onNext(RxFFmpegProgress p) {
        if (p.state == STATE_PROGRESS) {
            onProgress(p.progress, p.progressTime);
        } else if (p.state == STATE_FINISH) {
            onFinish();
        } else if (p.state == STATE_CANCEL) {
            onCancel();
        }
    }

    @Override
    public void onError(Throwable t) {
        onError(t.getMessage() != null ? t.getMessage() : t.toString());
    }

    @Override
    public void onComplete() {
    }
}
