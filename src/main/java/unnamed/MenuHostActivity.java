package unnamed;

import androidx.activity.ComponentActivity;

/**
 * An activity that hosts an options menu.
 */
public class MenuHostActivity extends ComponentActivity {
    /**
     * Has the options menu built again.
     */
    public void invalidateMenu() {
        invalidateOptionsMenu();
    }
}
