/*
 * Tests whether prn fully matches "prn:namespace:type:" plus anything, so namespace user and type
 * profile accept "prn:user:profile:42" but reject "xprn:user:profile:42".
 */
package app.di;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Regex;

public final class PrnMatchKt {
    public static final boolean matchesPrn(String prn, String namespace, String type) {
        Intrinsics.checkNotNullParameter(prn, "$this$isPrn");
        Intrinsics.checkNotNullParameter(namespace, "namespace");
        Intrinsics.checkNotNullParameter(type, "type");
        Regex regex = new Regex("prn:" + namespace + ':' + type + ":.*");
        return regex.matches(prn);
    }
}
