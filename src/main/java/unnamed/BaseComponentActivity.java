package unnamed;

/**
 * Base activity whose static accessor lets a posted task run the superclass back press.
 */
public class BaseComponentActivity extends MenuHostActivity {
    public static void callSuperOnBackPressed(BaseComponentActivity activity) {
        activity.superOnBackPressed();
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
