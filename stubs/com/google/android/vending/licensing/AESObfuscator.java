// Stand-in for the Play licensing client's AESObfuscator. It only keeps what it is given; the
// stand-in policy stores nothing, so there is nothing to obfuscate.
package com.google.android.vending.licensing;

public class AESObfuscator {
    private final byte[] salt;
    private final String packageName;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
