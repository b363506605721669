package unnamed;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.source.preload.PreCacheHelper;

import com.example.fox333ru.DmVlcPlayerEx;

import java.lang.reflect.Field;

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
        // The kind picks which call receives the target and the flag. The target must have
        // the type that case casts to. Any kind other than 0 to 2 goes to PreCacheHelper.
        switch (this.kind) {
            case 0:
                ((AudioRendererEventListener.EventDispatcher) this.target).skipSilenceEnabledChanged(this.flag);
                return;
            case 1:
                DmVlcPlayerEx.notifyAccessibility((Invokable) this.target, this.flag);
                return;
            case 2:
                // DownloadHelper keeps its prepared callback in a private field, read here.
                try {
                    Field callback = DownloadHelper.class.getDeclaredField("callback");
                    callback.setAccessible(true);
                    ((DownloadHelper.Callback) callback.get(this.target)).onPrepared((DownloadHelper) this.target, this.flag);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                return;
            default:
                ((PreCacheHelper) this.target).release(this.flag);
                return;
        }
    }
}
