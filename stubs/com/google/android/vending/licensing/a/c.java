// Stand-in for the licensing library's name/value pair (shrunk name "a.c") that a/d.java builds
// when it decodes a URI query. Nothing in the app reads it back; the fields keep the shrunk
// style: a is the name, b the value (null when the query gave none).
package com.google.android.vending.licensing.a;

public class c {
    public final String a;
    public final String b;

    public c(String name, String value) {
        this.a = name;
        this.b = value;
    }

    @Override
    public String toString() {
        return a + "=" + b;
    }
}
