package com.valvanix.dac_core.util;

import android.net.Uri;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeoUtils
{
    /**
     * Each coordinate needs 1-3 integer digits and 1-6 decimal digits. After the coordinates, only
     * an optional "?q=" suffix is allowed, so any other query such as "?z=" fails the match.
     * Coordinate ranges are not checked.
     */
    public static final Pattern GEO_PATTERN = Pattern.compile("^geo:(-?\\d{1,3}\\.\\d{1,6}),(-?\\d{1,3}\\.\\d{1,6})(\\?q=.*)?$");

    /**
     * Konwertuje wartości współrzędnych do formatu {@link android.net.Uri} protokołu geographic point (format RFC5870).
     * @param location Tablica dwóch wartości zawierających kolejno współrzędną szerokości i długości geograficznej.
     * @return Link podany w formacie {@link android.net.Uri}.
     */
    public static String toGeoUri(double[] location)
    {
        final String format = "geo:%.6f,%.6f?z=18&q=%.6f,%.6f";
        // Locale.US forces '.' as the decimal separator. A locale that uses ',' would clash with
        // the comma between the coordinates. Example: {52.2297, 21.0122} gives
        // "geo:52.229700,21.012200?z=18&q=52.229700,21.012200".
        return String.format(Locale.US, format, location[0], location[1], location[0], location[1]);
    }

    /**
     * Konwertuje wartości współrzędnych do formatu {@link android.net.Uri} protokołu geographic point (format RFC5870).
     * @param location Tablica dwóch wartości zawierających kolejno współrzędną szerokości i długości geograficznej.
     * @param caption Nazwa punktu.
     * @return Link podany w formacie {@link android.net.Uri}.
     */
    public static String toGeoUriWithLabel(double[] location, String caption)
    {
        final String format = "geo:%.6f,%.6f?z=18&q=%.6f,%.6f(%s)";
        // The caption is URI-encoded so that spaces or parentheses cannot break the label part.
        return String.format(Locale.US, format, location[0], location[1], location[0], location[1], Uri.encode(caption));
    }

    /**
     * Parsuje link w formacie Uri protokołu geographic point (format RFC5870) do szerokości i długości geograficznej.
     * Link musi być zgodny wyrażeniem {@link GeoUtils#GEO_PATTERN}.
     * @param uri Link do parsowania.
     * @return Tablica dwóch wartości zawierających kolejno współrzędną szerokości i długości geograficznej lub null, gdy link nie pasuje do wyrażenia.
     * @throws IllegalArgumentException Rzucony w przypadku, gdy wartość współrzędnej nie jest prawidłową liczbą.
     */
    public static double[] parseGeoUri(String uri)
    {
        // This stays null when the uri does not match GEO_PATTERN. A null uri throws from
        // matcher().
        double[] location = null;

        Matcher matcher = GEO_PATTERN.matcher(uri);
        if (matcher.matches())
        {
            String ll = null;
            // Only the part before "?q=" holds the coordinates. Example: "geo:52.2297,21.0122?q=x"
            // gives {52.2297, 21.0122}.
            int queryIndex = uri.indexOf("?q=");
            if (queryIndex != -1)
            {
                ll = uri.substring("geo:".length(), queryIndex);
            }
            else
            {
                ll = uri.substring("geo:".length(), uri.length());
            }

            int commaPos = ll.indexOf(',');
            if (commaPos == -1)
            {
                throw new IllegalArgumentException("Invalid location format: " + uri);
            }

            String lat = ll.substring(0, commaPos).trim();
            String lng = ll.substring(commaPos + 1, ll.length()).trim();
            try
            {
                location = new double[2];
                location[0] = Double.parseDouble(lat);
                location[1] = Double.parseDouble(lng);
            } catch (NumberFormatException nfe)
            {
                throw new IllegalArgumentException("Invalid location format: " + uri);
            }
        }
        return location;
    }

    /**
     * Konwertuje wartości współrzędnych do formatu nawigacyjnego {@link android.net.Uri} protokołu np. Google Maps.
     * @param location Tablica dwóch wartości zawierających kolejno współrzędną szerokości i długości geograficznej.
     * @return Link podany w formacie {@link android.net.Uri}.
     */
    public static String toNavigationUri(double[] location)
    {
        final String format = "google.navigation:q=%.6f,%.6f";
        return String.format(Locale.US, format, location[0], location[1]);
    }

    /**
     * Konwertuje wartości współrzędnych do formatu {@link android.net.Uri} podglądu ulicznego protokołu np. Google Maps.
     * @param location Tablica dwóch wartości zawierających kolejno współrzędną szerokości i długości geograficznej.
     * @return Link podany w formacie {@link android.net.Uri}.
     */
    public static String toStreetViewUri(double[] location)
    {
        final String format = "google.streetview:cbll=%.6f,%.6f";
        return String.format(Locale.US, format, location[0], location[1]);
    }
}
