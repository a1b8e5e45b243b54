package it.medieval.obex;

import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions between times and the ISO 8601 form OBEX uses in the Time header and in folder
 * listings: "yyyyMMddTHHmmss", with a trailing Z for UTC and local time without it.
 */
public final class ObexBytes {
	
	private ObexBytes() {
	}
	
	private static final SimpleDateFormat createFormat(final boolean utc) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
		
		format.setLenient(false);
		format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
		
		return format;
	}
	
	/**
	 * Gives the time as UTC with Z, or null when the time is 0 or less.
	 */
	public static final String formatTimestamp(final long time) {
		return ((time > 0) ? (createFormat(true).format(new Date(time)) + 'Z') : null);
	}
	
	/**
	 * The Time header value (ASCII) for the time, or null when the time is 0 or less.
	 */
	public static final byte[] toTimestampBytes(final long time) {
		final String text = formatTimestamp(time);
		
		return ((text != null) ? text.getBytes(StandardCharsets.US_ASCII) : null);
	}
	
	public static final byte[] fromLong(final long time) {
		return toTimestampBytes(time);
	}
	
	/**
	 * Reads a time written as formatTimestamp writes it, Z being optional. 0 on null or bad input.
	 */
	public static final long parseTime(final String text) {
		if (text == null) {
			return 0;
		}
		
		final boolean utc = text.endsWith("Z");
		final String value = (utc ? text.substring(0, text.length() - 1) : text);
		final ParsePosition position = new ParsePosition(0);
		final Date date = createFormat(utc).parse(value, position);
		
		return (((date != null) && (position.getIndex() == value.length())) ? date.getTime() : 0);
	}
	
	/**
	 * Reads a Time header value back; 0 on null or bad input.
	 */
	public static final long parseTimestamp(final byte[] bytes) {
		return ((bytes != null) ? parseTime(new String(bytes, StandardCharsets.US_ASCII)) : 0);
	}
	
	public static final long toLong(final byte[] bytes) {
		return parseTimestamp(bytes);
	}
	
}
