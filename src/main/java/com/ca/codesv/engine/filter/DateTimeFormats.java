/*
 * Named date-time patterns in SimpleDateFormat syntax, each returned by both getStringFormat and
 * toString, so a name can stand in for a raw pattern.
 */
package com.ca.codesv.engine.filter;

public enum DateTimeFormats {

    /**
     * X yields an ISO 8601 zone such as Z or +01, while the XXX used below yields +01:00.
     */
    ISO_DEFAULT("yyyy-MM-dd'T'HH:mm:ss.SSSX"),

    /*
     * Date-time formats mirroring Java 8
     */
    ISO_LOCAL_DATE("yyyy-MM-dd"),
    ISO_OFFSET_DATE("yyyy-MM-ddXXX"),
    ISO_LOCAL_TIME("HH:mm:ss"),
    ISO_LOCAL_TIME_WITHOUT_SECONDS("HH:mm"),
    ISO_OFFSET_TIME("HH:mm:ssXXX"),
    ISO_OFFSET_TIME_WITHOUT_SECONDS("HH:mmXXX"),
    ISO_LOCAL_DATE_TIME("yyyy-MM-dd'T'HH:mm:ss"),
    ISO_OFFSET_DATE_TIME("yyyy-MM-dd'T'HH:mm:ssXXX"),
    ISO_ORDINAL_DATE("yyyy-DDD"),
    ISO_WEEK_DATE("yyyy-'W'ww-u"),
    BASIC_ISO_DATE("yyyyMMdd"),
    /**
     * Day and month names such as EEE and MMM depend on the formatter's locale.
     */
    RFC_1123_DATE_TIME("EEE, d MMM yyyy HH:mm:ss zzz");


    private String format;

    DateTimeFormats(String format) {
        this.format = format;
    }

    public String getStringFormat() {
        return format;
    }
    
    @Override
	public String toString() {
    	return format;
	}
}
