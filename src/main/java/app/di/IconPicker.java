/*
 * Chooses one icon from an array for a target pixel width. Each icon's sizes text is split into
 * entries, and each entry becomes a pair of the icon and its width minus the target. Three passes
 * over those pairs then pick a result in order of preference, and a later pass runs only when the
 * earlier ones find nothing. The shared singleton holds no state, so calls are independent.
 */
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
        // Holds one pair per parsed size entry, so an icon listed as "16x16 32x32" adds two pairs
        // that compete separately.
        List widthDiffByIcon = new ArrayList();

        for (Icons.Icon icon : icons) {
            // The try wraps the whole entry loop, so one unparsable entry drops it and every later
            // entry of the same icon, while pairs already added stay.
            try {
                Iterator sizeTexts = new Regex("\\s+").split(icon.getSizes(), 0).iterator();
                while (sizeTexts.hasNext()) {
                    String sizeText = (String) sizeTexts.next();
                    // Only the text before the first x is read as the width: with widthPx 48,
                    // "64x64" gives 64 and a diff of 16.0, and "32x32" gives -16.0.
                    int definedWidth = Integer.parseInt((String) CollectionsKt.first(StringsKt.split(sizeText, new String[]{"x"}, false, 0)));
                    double widthDiff = definedWidth - widthPx;
                    widthDiffByIcon.add(new Pair(icon, widthDiff));
                }
            } catch (NumberFormatException unused) {
            }
        }

        List pngs = new ArrayList();
        for (Object entry : widthDiffByIcon) {
            Icons.Icon pairIcon = (Icons.Icon) ((Pair) entry).getFirst();
            // The type test is a case-sensitive substring match, so any type text containing png
            // counts.
            if (StringsKt.contains(pairIcon.getType(), "png", false)) {
                pngs.add(entry);
            }
        }

        List widePngs = new ArrayList();
        for (Object entry : pngs) {
            if (((Number) ((Pair) entry).getSecond()).doubleValue() >= 0) {
                widePngs.add(entry);
            }
        }

        Pair bestPng = null;

        // This is a minimum search over non-negative diffs, and the strict comparison keeps the
        // first of equal entries; with diffs 16.0 and 80.0 the 16.0 entry wins.
        Iterator itr = widePngs.iterator();
        if (itr.hasNext()) {
            Object min = itr.next();
            if (itr.hasNext()) {
                double minDiff = ((Number) ((Pair) min).getSecond()).doubleValue();
                do {
                    Object candidate = itr.next();
                    double candidateDiff = ((Number) ((Pair) candidate).getSecond()).doubleValue();
                    if (Double.compare(minDiff, candidateDiff) > 0) {
                        min = candidate;
                        minDiff = candidateDiff;
                    }
                }
                while (itr.hasNext());
            }
            bestPng = (Pair) min;
        }

        // Reached when no PNG is wide enough, so the largest diff, still negative, is the widest
        // PNG: with target 128 and PNG widths 32 and 64, diffs -96 and -64 pick 64.
        if (bestPng == null) {
            Iterator pngItr = pngs.iterator();
            if (pngItr.hasNext()) {
                Object max = pngItr.next();
                if (pngItr.hasNext()) {
                    double maxDiff = ((Number) ((Pair) max).getSecond()).doubleValue();
                    do {
                        Object candidate = pngItr.next();
                        double candidateDiff = ((Number) ((Pair) candidate).getSecond()).doubleValue();
                        if (Double.compare(maxDiff, candidateDiff) < 0) {
                            max = candidate;
                            maxDiff = candidateDiff;
                        }
                    }
                    while (pngItr.hasNext());
                }
                bestPng = (Pair) max;
            }
        }

        if (bestPng != null) {
            Icons.Icon result = (Icons.Icon) bestPng.getFirst();
            if (result != null) {
                return result;
            }
        }

        // As a last resort across all types, the smallest diff wins even if it is far below the
        // target; an empty pair list ends in null.
        Pair closestEntry = null;
        Iterator allItr = widthDiffByIcon.iterator();
        if (allItr.hasNext()) {
            Object closest = allItr.next();
            if (allItr.hasNext()) {
                double closestDiff = ((Number) ((Pair) closest).getSecond()).doubleValue();
                do {
                    Object candidate = allItr.next();
                    double candidateDiff = ((Number) ((Pair) candidate).getSecond()).doubleValue();
                    if (Double.compare(closestDiff, candidateDiff) > 0) {
                        closest = candidate;
                        closestDiff = candidateDiff;
                    }
                }
                while (allItr.hasNext());
            }
            closestEntry = (Pair) closest;
        }

        if (closestEntry != null) {
            return (Icons.Icon) closestEntry.getFirst();
        }
        return null;
    }

    private IconPicker() {
    }
}
