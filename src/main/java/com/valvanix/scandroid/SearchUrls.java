/*
 * Builds shopping-site search URLs by plain string concatenation. The device country from AppUtils
 * picks a regional domain, and sometimes extra path or query pieces. Countries without a case keep
 * the "com" domain and the default path. The query is appended exactly as passed in. The Amazon
 * builder also checks the language, while the Walmart builder ignores the context.
 */
package com.valvanix.scandroid;

import android.content.Context;
import android.util.Log;

import com.valvanix.dac_core.util.AppUtils;

/**
 * Helper to build search URLs
 */

public class SearchUrls {

    private static final String TAG = SearchUrls.class.getSimpleName();

    /**
     * Builds an Amazon search URL for the user's country and language
     */
    public static String buildAmazonUrl(final Context context, final String query) {

        String domain = "com";
        String extra = "";
        String lang = AppUtils.getLanguage(context);
        String country = AppUtils.getCountry(context);

        switch (country) {
            case "AU":
                domain = "com.au";
                break;
            case "BR":
                domain = "com.br";
                break;
            case "CA":
                domain = "ca";
                break;
            case "MX":
                domain = "mx";
                break;
            case "DE":
                domain = "de";
                break;
            case "ES":
                domain = "es";
                break;
            case "FR":
                domain = "fr";
                break;
            case "IN":
                domain = "in";
                break;
            case "IT":
                domain = "it";
                break;
            case "JP":
                domain = "co.jp";
                break;
            case "NL":
                domain = "nl";
                break;
            case "PL":
                // Poland uses the "de" domain plus a fixed prefix ending in "&", so
                // "field-keywords=" follows as a further query parameter.
                domain = "de";
                extra = "ref=nb_sb_noss?__mk_pl_PL=%C3%85M%C3%85%C5%BD%C3%95%C3%91&";
                break;
            case "GB":
                domain = "co.uk";
                break;
        }
        // Checked after the switch, so Chinese language overrides any country, including clearing
        // the PL prefix.
        if(lang.equals("zh")) {
            domain = "cn";
            extra = "";
        }
        final String url = "https://www.amazon."
                + domain
                + "/s/"
                + extra
                + "field-keywords="
                + query;

        Log.d(TAG, "Lang: " + lang + "Country: " + country + ", url: " + url);
        return url;
    }

    public static String buildEbayUrl(final Context context, final String query) {

        String country = AppUtils.getCountry(context);
        String domain = "com";
        String uri = "http://www.ebay";
        String extraPath = "/sch/?_nkw=";
        String addString = "";

        switch (country) {
            case "AU":
                domain = "au";
                break;
            case "AT":
                domain = "at";
                break;
            case "BE":
                domain = "be";
                break;
            case "CA":
                domain = "ca";
                break;
            case "CN":
                domain = "cn";
                // China keeps the same host pattern but uses a different search path.
                extraPath = "/search?q=";
                break;
            case "FR":
                domain = "fr";
                break;
            case "DE":
                domain = "de";
                break;
            case "HK":
                domain = "com.hk";
                break;
            case "IN":
                domain = "in";
                break;
            case "IE":
                domain = "ie";
                break;
            case "IT":
                domain = "it";
                break;
            case "JP":
            case "JPN":
                domain = "com";
                uri = "http://www.sekaimon";
                extraPath = "/";
                addString = "/-/all/";
                break;
            case "MY":
                domain = "com.my";
                break;
            case "NL":
                domain = "nl";
                break;
            case "PH":
                domain = "ph";
                break;
            case "PL":
                domain = "pl";
                break;
            case "SG":
                domain = "com.sg";
                break;
            case "ES":
                domain = "es";
                break;
            case "CH":
                domain = "ch";
                break;
            case "TW":
                domain = "com.tw";
                break;
            case "GB":
                domain = "co.uk";
                break;
            case "VN":
                domain = "vn";
                break;
        }
        final String url = uri
                + "."
                + domain
                + extraPath
                + query
                + addString;

        Log.d(TAG, "Country: " + country + ", url: " + url);
        return url;
    }

    public static String buildWalmartUrl(Context context, String query) {
        // Same host for every country; the query is appended unchanged.
        return "https://www.walmart.com/search/?query=" + query;
    }
}
