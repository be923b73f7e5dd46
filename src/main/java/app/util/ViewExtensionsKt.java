/*
 * Static view helpers in the style of Kotlin extension functions, where Kotlin's Intrinsics checks
 * reject a null view. setFormattedDate turns a timestamp string into display text or a fallback,
 * and setVisible switches a view between shown and gone.
 */
package app.util;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.polsat.stacjeneso.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.jvm.internal.Intrinsics;

/**
 * Represents an extension.
 */
public final class ViewExtensionsKt {

    /**
     * Sets formatted date to the given text view.
     */
    @SuppressLint("SimpleDateFormat")
    public static final void setFormattedDate(TextView view, String date) {
        // Throws if view is null; date may be null and then gets the fallback text.
        Intrinsics.checkNotNullParameter(view, "view");

        if (date != null) {
            TimeZone TZ = TimeZone.getTimeZone("UTC");

            // The input must match this pattern including a numeric offset such as +0100; the
            // offset in the string decides the parsed instant.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            df.setTimeZone(TZ);
            //set the formatter for the output pattern
            try {
                //set the formatter with your pattern.
                SimpleDateFormat outputFormatter = new SimpleDateFormat(
                        "dd.MM.yyyy  HH:mm",
                        Locale.GERMANY
                );

                //format the parsed date from the endpoint
                Date dateFormatted = df.parse(date);
                Intrinsics.checkNotNull(dateFormatted);
                String output = outputFormatter.format(dateFormatted);

                view.setText(output); //set text
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        view.setText(view.getContext().getString(R.string.date_not_available));
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
     */
    public static final void setVisible(View view, boolean visible) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
