package unnamed;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.source.preload.PreCacheHelper;

import com.example.fox333ru.DmVlcPlayerEx;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public DispatchRunnable(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    public final void run() {
        // The kind picks which static call receives the target and the flag. The target must have
        // the type that case casts to. Any kind other than 0 to 2 goes to PreCacheHelper.
        switch (this.kind) {
            case 0:
                ((AudioRendererEventListener.EventDispatcher) this.target).skipSilenceEnabledChanged(this.flag);
                return;
            case 1:
                DmVlcPlayerEx.notifyAccessibility((Invokable) this.target, this.flag);
                return;
            case 2:
                // DownloadHelper hands its prepared callback to no public member, so this step
                // cannot be run from outside the library.
                throw new UnsupportedOperationException("DownloadHelper's prepared callback is private to it: " + (DownloadHelper) this.target);
            default:
                ((PreCacheHelper) this.target).release(this.flag);
                return;
        }
    }
}
