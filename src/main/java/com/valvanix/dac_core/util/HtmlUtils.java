package com.valvanix.dac_core.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public final class HtmlUtils
{
    public static String bold(String text)
    {
        // The text is not escaped, and a null text becomes "<b>null</b>".
        return "<b>" + text + "</b>";
    }

    public static String htmlToText(String html)
    {
        // The two-argument fromHtml exists only from API 24, so older devices use the one-argument
        // form. A null result is returned as "".
        final Spanned spanned = (AppUtils.isNougatOrLater()) ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
        return (spanned != null) ? spanned.toString() : "";
    }

    /**
     * Zwraca spanned przekonwertowany z HTML w formacie zależnym do SDK.
     *
     * @param source Wartość w formacie HTML.
     * @return Spanned przekonwertowany z HTML w formacie zależnym do SDK.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static Spanned fromHtml(String source)
    {
        return (AppUtils.isNougatOrLater()) ? Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(source);
    }
}
