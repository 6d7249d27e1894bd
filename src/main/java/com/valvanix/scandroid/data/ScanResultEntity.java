/*
 * Holds one scan record: the decoded text, a numeric format code, a timestamp, an extra info
 * string and a note. getResultType classifies the record lazily through ResultType.detect and
 * caches the answer, and isActionable and getDisplayText both branch on that type. getDisplayText
 * asks ScanResultParser for a short label that suits the type and falls back to the raw text when
 * parsing yields nothing or throws.
 */
package com.valvanix.scandroid.data;

import com.valvanix.dac_core.log.Logger;
import com.valvanix.dac_core.util.ResourceUtils;
import com.valvanix.scandroid.ScanResultParser;

public class ScanResultEntity {
    private String data;
    private int type;
    private long time;
    private String info1;
    private String note;
    /**
     * Cache for getResultType; setData and setType do not clear it, so a kind detected earlier is
     * kept after they are called.
     */
    private ResultType resultType;

    /**
     * Leaves data null and type 0, so getResultType returns UNKNOWN until both are set.
     */
    public ScanResultEntity() {
    }

    public ScanResultEntity(String data, int type, long time) {
        this.data = data;
        this.type = type;
        this.time = time;
    }

    public String getData() {
        return data;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getInfo1() {
        return info1;
    }

    public void setInfo1(String info1) {
        this.info1 = info1;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public ResultType getResultType() {
        // Empty data or a non-positive format code gives UNKNOWN without running detect or filling
        // the cache.
        if (!ResourceUtils.hasContent(data) || type <= 0)
            return ResultType.UNKNOWN;
        if (resultType == null || resultType == ResultType.UNKNOWN)
            resultType = ResultType.detect(data, type);
        return resultType;
    }

    /**
     * Only WEB_URL, PLAY_STORE_URL, GEO and BOOK count as actionable; every other kind, UNKNOWN
     * included, gives false.
     */
    public boolean isActionable() {
        switch (getResultType()) {
            case WEB_URL:
            case PLAY_STORE_URL:
            case GEO:
            case BOOK:
                return true;
            default:
                return false;
        }
    }

    /**
     * Starts from the raw data and returns a parsed value only when it has text; a parser
     * exception is logged and the raw data is returned.
     */
    public String getDisplayText() {
        String result = data;
        try {
            String[] _parsedFields;
            String parsedText;
            switch (getResultType()) {
                case CONTACT_MECARD:
                    parsedText = ScanResultParser.getContactName(this);
                    if (ResourceUtils.hasText(parsedText))
                        return parsedText;
                    break;
                case CONTACT_VCARD_2_1:
                case CONTACT_VCARD_3_0:
                case CONTACT_VCARD_4_0:
                    parsedText = ScanResultParser.getContactName(this);
                    if (ResourceUtils.hasText(parsedText))
                        return parsedText;
                    break;
                case EMAIL:
                case EMAIL_MATMSG:
                case EMAIL_SMTP:
                case EMAIL_WC3:
                    // The first extracted field is used, and only when the array is non-empty and
                    // that field has text.
                    _parsedFields = ScanResultParser.extractFields(this);
                    if (ResourceUtils.hasElements(_parsedFields) && ResourceUtils.hasText(_parsedFields[0]))
                        return _parsedFields[0];
                    break;
                case EVENT_ICAL:
                    _parsedFields = ScanResultParser.parseEvent(this);
                    if (ResourceUtils.hasElements(_parsedFields) && ResourceUtils.hasText(_parsedFields[0]))
                        return _parsedFields[0];
                    break;
                case PLAY_STORE_URL:
                case WEB_URL:
                    if (data.toLowerCase().startsWith("https://"))
                        result = data.substring("https://".length(), data.length());
                    else if (data.toLowerCase().startsWith("http://"))
                        result = data.substring("http://".length(), data.length());
                    break;
                case WIFI:
                    _parsedFields = ScanResultParser.parseWifiFields(data);
                    // Needs at least two parsed fields and shows the second one.
                    if (ResourceUtils.hasAtLeast(_parsedFields, 2) && ResourceUtils.hasText(_parsedFields[1]))
                        return _parsedFields[1];
                    break;
            }
        } catch (Exception ex) {
            Logger.warn(ScanResultEntity.class.getSimpleName(), "Error while parsing to list string: " + ex.getMessage(), ex);
        }

        return result;
    }

    @Override
    public String toString() {
        // Prints the stored fields but not the cached result type.
        return "ScanResultRealm{" +
                "data='" + data + '\'' +
                ", type=" + type +
                ", time=" + time +
                ", info1='" + info1 + '\'' +
                ", note='" + note + '\'' +
                '}';
    }
}
