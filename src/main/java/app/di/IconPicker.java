package app.di;

import kotlin.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import app.icons.Icons;

import kotlin.jvm.internal.Intrinsics;

public final class IconPicker {
    public static final IconPicker instance = new IconPicker();

    // Prefers the narrowest PNG at least as wide as requested, then the widest PNG, then the narrowest icon of any type.
    public final Icons.Icon pickBestIcon(double widthPx, Icons.Icon[] icons) {
        Intrinsics.checkNotNullParameter(icons, "icons");
        // Holds one (icon, width minus requested) pair per parsed size, so an icon with several
        // sizes appears several times.
        List _widthDiffByIcon = new ArrayList();

        for (Icons.Icon icon : icons) {
            try {
                String nextString = icon.getSizes();
                Iterator it = new Regex("\\s+").split(nextString, 0).iterator();
                while (it.hasNext()) {
                    String sizeText = (String) it.next();
                    int definedWidth = Integer.parseInt((String) CollectionsKt.first(StringsKt.split(sizeText, new String[]{"x"}, false, 0)));
                    // Positive means wider than requested, e.g. width 48 for 40 px gives 8.0.
                    double _widthDiff = definedWidth - widthPx;
                    _widthDiffByIcon.add(new Pair(icon, _widthDiff));
                }
            } catch (NumberFormatException unused) {
            }
        }

        List list = new ArrayList();
        for (java.lang.Object obj : _widthDiffByIcon) {
            Icons.Icon pairIcon = (Icons.Icon) ((Pair) obj).getFirst();
            if (StringsKt.contains(pairIcon.getType(), "png", false)) {
                list.add(obj);
            }
        }

        List _pngMinDiffs = new ArrayList();
        for (java.lang.Object obj : list) {
            // Non-negative differences are the PNG sizes at least as wide as requested.
            if (((Number) ((Pair) obj).getSecond()).doubleValue() >= 0) {
                _pngMinDiffs.add(obj);
            }
        }

        Pair _bestPng = null;

        Iterator itr = _pngMinDiffs.iterator();
        if (itr.hasNext()) {
            java.lang.Object min = itr.next();
            if (itr.hasNext()) {
                double di = ((Number) ((Pair) min).getSecond()).doubleValue();
                do {
                    java.lang.Object candidate = itr.next();
                    double candidateDiff = ((Number) ((Pair) candidate).getSecond()).doubleValue();
                    // Strict comparison keeps the earliest entry among equal differences.
                    if (Double.compare(di, candidateDiff) > 0) {
                        min = candidate;
                        di = candidateDiff;
                    }
                }
                while (itr.hasNext());
            }
            _bestPng = (Pair) min;
        }

        // With no PNG wide enough, the largest difference, i.e. the widest PNG, is used.
        if (_bestPng == null) {
            Iterator pngItr = list.iterator();
            if (pngItr.hasNext()) {
                java.lang.Object max = pngItr.next();
                if (pngItr.hasNext()) {
                    double di = ((Number) ((Pair) max).getSecond()).doubleValue();
                    do {
                        java.lang.Object candidate = pngItr.next();
                        double candidateDiff = ((Number) ((Pair) candidate).getSecond()).doubleValue();
                        // Strict comparison again keeps the earliest of equal maxima.
                        if (Double.compare(di, candidateDiff) < 0) {
                            max = candidate;
                            di = candidateDiff;
                        }
                    }
                    while (pngItr.hasNext());
                }
                _bestPng = (Pair) max;
            }
        }

        if (_bestPng != null) {
            Icons.Icon result = (Icons.Icon) _bestPng.getFirst();
            if (result != null) {
                return result;
            }
        }

        // Without any PNG, the smallest difference overall wins, which may be negative, so the
        // narrowest icon is chosen.
        Pair minBy = null;
        Iterator allItr = _widthDiffByIcon.iterator();
        if (allItr.hasNext()) {
            java.lang.Object closest = allItr.next();
            if (allItr.hasNext()) {
                double di = ((Number) ((Pair) closest).getSecond()).doubleValue();
                do {
                    java.lang.Object candidate = allItr.next();
                    double candidateDiff = ((Number) ((Pair) candidate).getSecond()).doubleValue();
                    if (Double.compare(di, candidateDiff) > 0) {
                        closest = candidate;
                        di = candidateDiff;
                    }
                }
                while (allItr.hasNext());
            }
            minBy = (Pair) closest;
        }

        if (minBy != null) {
            return (Icons.Icon) minBy.getFirst();
        }
        // Reached only when no size of any icon could be parsed, including an empty array.
        return null;
    }

    private IconPicker() {
    }
}
