// Stand-in for the Play licensing client's LicenseCheckerCallback: the answer a licence check
// delivers (written from its caller, MainActivity).
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
