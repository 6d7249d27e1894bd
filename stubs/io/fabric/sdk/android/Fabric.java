// Stand-in for Fabric, the crash-reporting SDK's entry point. with(...) keeps the context and
// kits it is given; the latest call wins (each Application start registers afresh).
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static volatile Fabric current;

    private final Context context;
    private final List<Kit> kits;

    private Fabric(Context context, Kit[] kits) {
        this.context = context;
        this.kits = Collections.unmodifiableList(Arrays.asList(kits.clone()));
    }

    public static Fabric with(Context context, Kit... kits) {
        Fabric fabric = new Fabric(context, kits);
        current = fabric;
        return fabric;
    }

    /** The kit of the given type registered by the latest with(...), or null. */
    public static <T extends Kit> T getKit(Class<T> type) {
        Fabric fabric = current;
        if (fabric != null) {
            for (Kit kit : fabric.kits) {
                if (type.isInstance(kit)) {
                    return type.cast(kit);
                }
            }
        }
        return null;
    }
}
