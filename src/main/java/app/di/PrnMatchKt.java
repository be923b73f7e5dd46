package app.di;

import v9.Intrinsics;

import gc.Regex;

public final class PrnMatchKt {
    public static final boolean matchesPrn(String isPrn, String namespace, String type) {
        Intrinsics.f(isPrn, "$this$isPrn");
        Intrinsics.f(namespace, "namespace");
        Intrinsics.f(type, "type");
        // namespace and type are inserted as regex syntax, so regex characters in them change the
        // pattern.
        Regex regex = new Regex("prn:" + namespace + ':' + type + ":.*");
        return regex.b(isPrn);
    }
}
