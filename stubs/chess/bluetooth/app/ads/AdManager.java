package chess.bluetooth.app.ads;

import android.app.Activity;

/** Stand-in for the ad service, which can't be had here: no ad is ever loaded, so none is shown. */
public class AdManager {
    public AdManager(Activity activity, String unitId) {
    }

    public boolean canShow() {
        return false;
    }

    public void show(boolean gameOver) {
    }
}
