// Stand-in for the Play licensing client's LicenseChecker together with the licence server,
// which is not reachable here. The server's replacement always refuses: every check ends in
// dontAllow(l.NOT_LICENSED) (0x0231), posted to the main looper so that the caller's onCreate
// finishes first. There is no key, flag, setting or hook that makes it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Context context;
    private final l policy;
    private final String publicKey;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, l policy, String base64PublicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = base64PublicKey;
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(l.NOT_LICENSED);
            }
        });
    }

    /** Drops answers not yet delivered, as the real client does when it shuts down. */
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
