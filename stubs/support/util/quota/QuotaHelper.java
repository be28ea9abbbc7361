package support.util.quota;

import android.app.Activity;

/** Stand-in for the quota service, which can't be had here: it answers that no quota is left and renews none. */
public class QuotaHelper {
    public static boolean hasQuota(Activity activity) {
        return false;
    }

    public static void requestRenewal(Activity activity) {
    }
}
