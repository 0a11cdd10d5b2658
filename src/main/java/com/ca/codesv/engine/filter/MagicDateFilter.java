package com.ca.codesv.engine.filter;

import com.ca.codesv.engine.filter.exception.FilterException;
import com.ca.codesv.engine.filter.exception.MagicDateException;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Magic date filter replaces generated magic date strings with equivalent time
 * based on time when response was returned and acording to the date format
 * specified by the magic date string.
 */
public class MagicDateFilter implements TransactionFilter {

    /**
     * DEFAULT_FORMAT must stay a DateTimeFormats constant name, because checkAndParseFormat
     * resolves unquoted formats with valueOf.
     */
    public static final Long DEFAULT_OFFSET = 0L;
    public static final String DEFAULT_FORMAT = "ISO_DEFAULT";
    private static final Logger logger = LoggerFactory.getLogger(MagicDateFilter.class);

    // Regex Patterns
    /**
     * Parse current date must look like: <br>
     * ${currentDate:offset:format}<br>
     * ${currentDate:offset}<br>
     * ${currentDate:format}<br>
     * The offset must agree with the parse method used in {@link FilterUtils}:
     * <li>-5d</li> <li>+3m</li> <li>+2w</li> <li>-11t</li> </ul> The format can
     * be specified in two ways:
     * 
     * 1. Using the {@link DateTimeFormats}: <li>ISO_DEFAULT</li> <li>
     * ISO_LOCAL_DATE</li> .... 
     * See {@link DateTimeFormats} for all possible values.
     * 
     * 2. Using a pattern that follows Java date format */
    private static final String CURRENT_DATE_PATTERN = "\\$\\{currentDate(\\:?)(.*?)(\\:?)(.*?)\\}";
    /**
     * Parse source date must look like: <br>
     * ${[argument|attribute|template|metadata].name:sourceFormat:offset:format}
     * <br>
     * ${[argument|attribute|template|metadata].name:sourceFormat:offset} <br>
     * ${[argument|attribute|template|metadata].name:sourceFormat:format} <br>
     * ${[argument|attribute|template|metadata].name:sourceFormat} <br>
     * ${operation:sourceFormat:offset:format} <br>
     * ${operation:sourceFormat} <br>
     * The offset must agree with the parse method used in {@link FilterUtils}:
     * <li>-5d</li> <li>+3m</li> <li>+2w</li> <li>-11t</li> </ul> The format can
     * be specified in two ways:
     * 
     * 1. Using the {@link DateTimeFormats}: <li>ISO_DEFAULT</li> <li>
     * ISO_LOCAL_DATE</li> .... See {@link DateTimeFormats} for all possible
     * values.
     * 
     * 2. Using a pattern that follows Java date format */
    private static final String SOURCE_DATE_PATTERN = "\\$\\{([a-zA-Z0-9_\\-\\.]*)(\\:?)(.*?)(\\:?)([a-zA-Z0-9_\\-]*)(\\:?)(.*?)\\}";

    // This regex is used to split format and offset separated by a colon, while
    // ignoring colons inside double quoted sections.
    private static final String SPLIT_REGEX = "\\:(?=([^\"\\\\]*(\\\\.|\"([^\"\\\\]*\\\\.)*[^\"\\\\]*\"))*[^\"]*$)";
    /**
     * Captured once per process call, so every currentDate placeholder in that call's responses
     * resolves to the same instant.
     */
    private Date currentDate;

    @Override
    public List<Response> process(final RawRequest rawRequest, final Request request, final List<Response> responses) {
        List<Response> modifiedResponses = new ArrayList<Response>();
        currentDate = new Date();
        for (Response response : responses) {
            // Responses with magic dates disabled are passed through as the same object.
            if (response.areMagicDatesEnabled()) {
                try {
                    // Meta is rebuilt into a copy, and the body is then rewritten on the response
                    // returned from that step.
                    response = replaceMagicDateInResponseMeta(request, response);
                    // Binary bodies are skipped because decoding them with the charset could
                    // corrupt the bytes.
                    if (!response.isBinary()) {
                        replaceMagicDateInResponseBody(request, response);
                    }
                } catch (final ParseException e) {
                    // Any bad placeholder becomes a FilterException, which fails the whole
                    // response list and not just one response.
                    logger.error("Problem when applying magic date filter: ", e);
                    throw new FilterException("Exception when applying magic date filter:", e);
                } catch (final MagicDateException e) {
                    logger.error("Problem when applying magic date filter: ", e);
                    throw new FilterException("Exception when applying magic date filter:", e);
                }
            }
            modifiedResponses.add(response);
        }
        return modifiedResponses;
    }

    private Response replaceMagicDateInResponseMeta(final Request request, final Response response) throws ParseException,
            MagicDateException {
        ArrayListMultimap<String, String> multimap = ArrayListMultimap.create();
        for (Map.Entry<String, String> entry : response.getMetaData().entries()) {
            Map.Entry<String, String> modifiedEntry = replaceDateInEntry(entry, request);
            multimap.put(modifiedEntry.getKey(), modifiedEntry.getValue());
        }
        return response.createCopyWithMeta(multimap);
    }

    private void replaceMagicDateInResponseBody(final Request request, final Response response) throws MagicDateException {
        // currentDate placeholders must be replaced first. SOURCE_DATE_PATTERN also matches them,
        // and replaceSource rejects "currentDate" as a source.
        String body = parseCurrentDate(new String(response.getBody(), response.getCharset()));
        body = parseSourceDate(body, request);
        response.setBody(body.getBytes(response.getCharset()));
    }

    private String parseSourceDate(final String text, final Request request) throws MagicDateException {
        Pattern p = Pattern.compile(SOURCE_DATE_PATTERN);
        Matcher m = p.matcher(text);
        String result = text;

        while (m.find()) {
            String matchedRegex = m.group(); // matches the whole variable or
                                             // function parameter
            // Matches the function parameters within source date pattern,
            // 'source:sourceFormat:offset:format'
            String reference = matchedRegex.substring(2, matchedRegex.length() - 1);
            // A placeholder with no colon, such as ${argument.x}, is left untouched.
            if (!reference.contains(":")) {
                // this is a variable not a function, so we ignore it!
                continue;
            }

            // Colons inside double quotes do not split, so a quoted pattern like "HH:mm" stays one
            // part.
            String[] splits = reference.split(MagicDateFilter.SPLIT_REGEX);

            String source = replaceSource(splits[0], request);
            String sourceFormat = splits[1];
            String format = DEFAULT_FORMAT;
            Long offset = DEFAULT_OFFSET;

            // Four parts are source, sourceFormat, offset and format. With three, the third part
            // is tried as a format first; if that fails it must parse as an offset or the call
            // throws.
            if (splits.length == 4) {
                offset = FilterUtils.stringToMillis(splits[2]);
                format = splits[3];
            } else if (splits.length > 2) {
                // we can't tell if the specified value is 'offset' or 'format'
                // we have to test
                try {
                    // trying to parse the date format and getting an exception
                    // is easiest

                    checkAndParseFormat(splits[2]);
                    // 'format' is detected
                    format = splits[2];
                } catch (MagicDateException e) {
                    offset = FilterUtils.stringToMillis(splits[2]);
                    // 'offset' is detected
                }
            }

            String magicDate = computeDateString(source, sourceFormat, offset, format);
            // Escapes '+' so an offset like "+3m" matches literally when the reference is used as
            // a regex.
            reference = reference.replaceAll("\\+", "\\\\\\+");
            // replaceAll replaces every occurrence of this placeholder at once. quoteReplacement
            // stops '$' or '\' in the date from being read as group references.
            result = result.replaceAll("\\$\\{" + reference + "\\}", Matcher.quoteReplacement(magicDate));
        }
        return result;
    }

    private String parseCurrentDate(final String text) throws MagicDateException {
        Pattern p = Pattern.compile(CURRENT_DATE_PATTERN);
        Matcher m = p.matcher(text);
        String result = text;

        while (m.find()) {
            String matchedRegex = m.group(); // matches the whole function
                                             // parameter
            // Matches the function parameters within 'currentDate' pattern
            String reference = matchedRegex.substring(2, matchedRegex.length() - 1);
            String[] splits = reference.split(MagicDateFilter.SPLIT_REGEX);

            Long offset = DEFAULT_OFFSET;
            String format = DEFAULT_FORMAT;

            // Three parts are "currentDate", offset and format.
            if (splits.length == 3) {
                offset = FilterUtils.stringToMillis(splits[1]);
                format = splits[2];
            } else if (splits.length > 1) {
                // we can't tell if the specified value is 'offset' or 'format'
                // we have to test
                try {
                    // trying to parse the date format and getting an exception
                    // is easiest

                    checkAndParseFormat(splits[1]);
                    // 'format' is detected
                    format = splits[1];
                } catch (MagicDateException e) {
                    offset = FilterUtils.stringToMillis(splits[1]);
                    // 'offset' is detected
                }
            }

            // always use "currentDate" as the source
            String date = computeDateString("currentDate", null, offset, format);
            // we do not have a source here so we can set it to null
            reference = reference.replaceAll("\\+", "\\\\\\+");
            result = result.replaceAll("\\$\\{" + reference + "\\}", Matcher.quoteReplacement(date));
        }
        return result;
    }

    private String replaceSource(final String source, final Request request) throws MagicDateException {
        String result;
        // The source must be prefix.key with exactly one dot, e.g. "argument.orderDate", or the
        // literal "operation". A key containing a dot is rejected.
        String[] splits = source.split("\\.");
        if (splits.length == 2) {
            String prefix = splits[0];
            String key = splits[1];

            if (FilterUtils.ARGUMENT_PREFIX.equals(prefix)) {
                result = FilterUtils.getValueFromMultimap(key, request.getArguments());
            } else if (FilterUtils.ATTRIBUTE_PREFIX.equals(prefix)) {
                result = FilterUtils.getValueFromMultimap(key, request.getAttributes());
            } else if (FilterUtils.META_PREFIX.equals(prefix)) {
                result = FilterUtils.getValueFromMultimap(key, request.getMeta());
            } else if (FilterUtils.TEMPLATE_PREFIX.equals(prefix)) {
                result = FilterUtils.getValueFromMultimap(key, request.getTemplateMap());
            } else {
                throw new MagicDateException("Incorrect magic string reference in magic date: " + source);
            }
        } else if ("operation".equals(source)) {
            result = request.getOperation();
        } else {
            throw new MagicDateException("Incorrect magic string reference in magic date: " + source);
        }
        return result;
    }

    private String computeDateString(final String dateString, final String sourceFormat, final Long offset, final String format)
            throws MagicDateException {
        // Without a source format, the base is the instant captured at the start of process.
        Date date = currentDate;
        TimeZone zone = null;

        if (sourceFormat != null && !sourceFormat.isEmpty()) {
            String parsedSourceFormat = checkAndParseFormat(sourceFormat);
            try {
                TimeZoneFormatter sourceFormatter = new TimeZoneFormatter(parsedSourceFormat);
                date = sourceFormatter.parse(dateString);
                // adding daylightTZOffset gets the correct time on DLT days.
                zone = new SimpleTimeZone(sourceFormatter.getTimeZoneOffset() + sourceFormatter.getDstOffset(), "Custom");
            }catch (final IllegalArgumentException e) {
                throw new MagicDateException("Format <" + parsedSourceFormat + "> is not in recognized format", e);
            } catch (final ParseException e) {
                throw new MagicDateException("String <" + dateString + "> cannot be parsed by format <" + parsedSourceFormat + ">");
            }
        }

        String parsedFormat = checkAndParseFormat(format);
        try {
            // The offset is added in milliseconds to the epoch time, e.g. "-5d" subtracts
            // 432,000,000.
            Long finalDate = date.getTime() + offset;
            TimeZoneFormatter dateFormat = new TimeZoneFormatter(parsedFormat);
            
            if (zone != null) {
                dateFormat.setTimeZone(zone);
            }

            return dateFormat.format(new Date(finalDate));
        } catch (final IllegalArgumentException e) {
            throw new MagicDateException("Format <" + parsedFormat + "> is not in recognized format", e);
        }
    }

    /**
     * There are two ways to declare the date format in magic string: Java
     * SimpleDateFormat or a value of {@link DateTimeFormats} enum.
     * 
     * @param text
     *            the raw format from magic dte
     * @return valid java date format
     */
    private String checkAndParseFormat(final String text) throws MagicDateException {
        String result;
        // A format containing a quote is a literal SimpleDateFormat pattern taken from the first
        // to the last quote, because ".+" is greedy. Any other text must exactly name a
        // DateTimeFormats constant, case included.
        if (text.contains("\"")) {
            // the user defined format inside quotes
            String formatPattern = "\".+\"";
            Pattern p = Pattern.compile(formatPattern);
            Matcher m = p.matcher(text);
            // formatSection should match the quoted format
            if (m.find()) {
                // skip quotes for formatSection
                String matchedRegex = m.group();
                result = matchedRegex.substring(1, matchedRegex.length() - 1);
            } else {
                throw new MagicDateException("Format <" + text + "> is not in recognized format");
            }
        } else {
            try {
                DateTimeFormats dateTimeFormat = DateTimeFormats.valueOf(text);
                result = dateTimeFormat.getStringFormat();
            } catch (final IllegalArgumentException e) {
                throw new MagicDateException("Format <" + text + "> is not in recognized format", e);
            }
        }
        return result;
    }

    private Map.Entry<String, String> replaceDateInEntry(final Map.Entry<String, String> entry, final Request request)
            throws MagicDateException {
        // Keys and values are both processed, currentDate first, as in the body.
        String key = parseCurrentDate(entry.getKey());
        key = parseSourceDate(key, request);
        String value = parseCurrentDate(entry.getValue());
        value = parseSourceDate(value, request);

        return new AbstractMap.SimpleEntry<String, String>(key, value);
    }

    /**
     * Exposes the protected calendar so the zone and DST offsets from the last parse can be read.
     */
    private static class TimeZoneFormatter extends SimpleDateFormat {
        /**
         * @param pattern the date and time format
         */
        public TimeZoneFormatter (String pattern) {
            super(pattern);
        }
        
        public int getTimeZoneOffset(){
            return calendar.get(Calendar.ZONE_OFFSET);
        }
            
        public int getDstOffset(){
            return calendar.get(Calendar.DST_OFFSET); 
        }
    }

}
