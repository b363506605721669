package unnamed;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * The tasks library's failure listener.
 */
public interface FailureListener extends OnFailureListener {
}
