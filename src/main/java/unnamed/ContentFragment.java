package unnamed;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * A fragment with a panel that is shown or hidden.
 */
public class ContentFragment extends Fragment {
    public View panelView;
}
