/*
 * Maps vCard-style property keys from scanned codes to Android string resource ids, so a scan's
 * fields can be shown with localized labels. There are three separate tables: bank-transfer
 * fields, plain contact fields, and vCard properties including typed variants. Each is a
 * LinkedHashMap, so iteration follows insertion order. Filling happens once, in the static block,
 * when the class is first loaded.
 */
package com.valvanix.scandroid;

import config.RuntimeFlags;

import com.valvanix.scandroid.pro.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contact labels used to display information about scans
 */
public class ContactLabels {

    /**
     * Read once at class load; SDApplication passes it to the shared SDK when it starts.
     */
    public static final boolean DEBUG = RuntimeFlags.isDebug();

    public static final Map<String, Integer> transferLabels;
    public static final Map<String, Integer> contactLabels;
    public static final Map<String, Integer> vcardLabels;

    static {
        //init bank transfers labels
        transferLabels = new LinkedHashMap<>(8);
        // Five entries fit the initial capacity of 8 without resizing.
        transferLabels.put("ACC", R.string.account_number);
        transferLabels.put("AM", R.string.amount);
        transferLabels.put("CC", R.string.currency);
        transferLabels.put("RN", R.string.recipients_name);
        transferLabels.put("MSG", R.string.message);
        //init contact labels
        contactLabels = new LinkedHashMap<>(8);
        contactLabels.put("TEL", R.string.phone);
        contactLabels.put("EMAIL", R.string.email);
        contactLabels.put("URL", R.string.webpage);
        contactLabels.put("BDAY", R.string.birthday);
        contactLabels.put("ADR", R.string.address);
        contactLabels.put("NOTE", R.string.notes);
        contactLabels.put("N", R.string.name);
        //init vcard labels
        vcardLabels = new LinkedHashMap<>(32);
        // Typed keys such as "TEL;CELL" are put before the bare "TEL", so an in-order walk meets
        // the specific forms first.
        vcardLabels.put("TEL;CELL", R.string.phone_cell);
        vcardLabels.put("TEL;HOME", R.string.phone_home);
        vcardLabels.put("TEL;WORK", R.string.phone_work);
        vcardLabels.put("TEL;FAX", R.string.phone_fax);
        vcardLabels.put("TEL", R.string.phone);
        vcardLabels.put("ADR;HOME", R.string.address_home);
        vcardLabels.put("ADR;WORK", R.string.address_work);
        // Both the short "ADR;HOME" and the "TYPE=" spelling are listed, so either form finds the
        // same label.
        vcardLabels.put("ADR;TYPE=HOME", R.string.address_home);
        vcardLabels.put("ADR;TYPE=WORK", R.string.address_work);
        vcardLabels.put("ADR", R.string.address);
        vcardLabels.put("EMAIL", R.string.email);
        vcardLabels.put("NOTE", R.string.notes);
        vcardLabels.put("ORG", R.string.organization);
        vcardLabels.put("TITLE", R.string.title);
        vcardLabels.put("URL", R.string.webpage);
        vcardLabels.put("BDAY", R.string.birthday);
        // "FN" and "N" both resolve to the same name label.
        vcardLabels.put("FN", R.string.name);
        vcardLabels.put("N", R.string.name);
    }

}
