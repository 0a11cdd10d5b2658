package com.ca.codesv.engine.filter;

import com.ca.codesv.engine.filter.exception.MagicDateException;
import com.google.common.collect.ListMultimap;

import java.util.List;

/**
 * This class is used to store different utility functions and constants used by
 * other filter classes.
 *
 */
public class FilterUtils {

    public static final long SECOND_TO_MILLIS = 1000;
    /**
     * Each constant builds on the previous one, e.g. DAY_TO_MILLIS = 24 * 60 * 60 * 1000 =
     * 86,400,000.
     */
    public static final long MINUTE_TO_MILLIS = 60 * SECOND_TO_MILLIS;
    public static final long HOUR_TO_MILLIS = 60 * MINUTE_TO_MILLIS;
    public static final long DAY_TO_MILLIS = 24 * HOUR_TO_MILLIS;
    public static final long WEEK_TO_MILLIS = 7 * DAY_TO_MILLIS;

    static final String ARGUMENT_PREFIX = "argument";
    static final String ATTRIBUTE_PREFIX = "attribute";
    static final String META_PREFIX = "metadata";
    static final String TEMPLATE_PREFIX = "template";

    /**
     * Retrieves a String value from a multimap with given key. If there are
     * multiple values for a key, it takes the first one.
     *
     * @param key
     *            key
     * @param multimap
     *            multimap
     * @return the matching value
     */
    public static String getValueFromMultimap(final String key, final ListMultimap<String, String> multimap) {
        String result = null;
        // Throws when the key is absent or maps to an empty list, so it never returns null.
        if (multimap.containsKey(key)) {
            final List<String> values = multimap.get(key);
            if (!values.isEmpty()) {
                result = values.get(0);
            }
        }
        if (result == null) {
            throw new IllegalArgumentException("Key <" + key + "> doesn't exist");
        }
        return result;
    }

    /**
     * Returns the duration in milliseconds of the well formatted time
     * string. e.g: -5d returns the milliseconds of 5 days as a negative
     * value.
     * 
     * @param s
     *            The well formatted magic date string. -7s means 7 seconds,
     *            3m means 3 minutes, +9H means 9 hours, 1D means 1 day, -6w
     *            means 6 weeks, 4t means 4 ms. 'm' will be interpreted as
     *            minutes rather than months.
     * @throws MagicDateException
     *             If the string cannot be recognized and parsed.
     * @return duration in milliseconds
     */
    public static Long stringToMillis(final String s) throws MagicDateException {
        // Every failure inside, including from parseLong or a lone sign that leaves an empty
        // string, is rethrown as MagicDateException.
        try {
            String temp = s;

            if (temp == null || temp.isEmpty()) {
                throw new MagicDateException("Offset <" + s + "> is not in recognized format");
            }

            boolean isNegative = false;

            if (s.startsWith("-")) {
                isNegative = true;
                temp = temp.substring(1);
            }

            if (s.startsWith("+")) {
                temp = temp.substring(1);
            }

            // The unit letter is case-insensitive: "1D" and "1d" are both one day, and 'm' is
            // always minutes.
            final char unit = Character.toLowerCase(temp.charAt(temp.length() - 1));
            long multiplier = 1;

            // starting at end of time value
            // "d" to representing days
            // "h" to representing hours
            // "m" for minutes
            // "s" for seconds
            // "w" for weeks
            // "t" for milliseconds (t)
            boolean strip = true;
            switch (unit) {
                case 'd':
                    multiplier = DAY_TO_MILLIS;
                    break;
                case 'h':
                    multiplier = HOUR_TO_MILLIS;
                    break;
                case 'm':
                    multiplier = MINUTE_TO_MILLIS;
                    break;
                case 's':
                    multiplier = SECOND_TO_MILLIS;
                    break;
                case 'w':
                    multiplier = WEEK_TO_MILLIS;
                    break;
                case 't':
                    multiplier = 1;
                    break;
                default:
                    // An unrecognized last character is kept with multiplier 1, so a bare "500"
                    // parses as 500 milliseconds.
                    strip = false;
                    break;
            }

            if (strip) {
                // remove last character
                temp = temp.substring(0, temp.length() - 1);
                // Trimming allows whitespace between the number and the unit, as in "5 d".
                temp = temp.trim();
            }

            long value = Long.parseLong(temp);
            // Example: "-6w" gives 6 * 604,800,000 = 3,628,800,000, then it is negated. "+9H"
            // gives 9 * 3,600,000 = 32,400,000.
            value *= multiplier;
            if (isNegative) {
                value *= -1;
            }

            return new Long(value);
        } catch (final Exception e) {
            throw new MagicDateException("Offset <" + s + "> is not in recognized format");
        }
    }
}
