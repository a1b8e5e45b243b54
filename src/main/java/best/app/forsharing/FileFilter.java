package best.app.forsharing;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import it.medieval.fs.core.FsEntry;

/**
 * Compiled file filter.
 */
public final class FileFilter {

	/* Filter rule. */
	private static final class FilterRule {

		public final char mode; // One of: '+', '-', '\0' (one of).
		public final String pattern; // Lower-cased pattern.

		public FilterRule(final String text) {
			mode = text.charAt(0);
			pattern = text.substring(1).toLowerCase();
		}
	}

	private final FilterRule[] rules;
	private final boolean enabled;
	private final ArrayList<FileIcons.FileCategory> allowedTypes;
	private final boolean allowFolders;
	private final long minSize, maxSize;
	private final long minDate, maxDate;

	// Shared calendar, not thread-safe.
	private final Calendar calendar = Calendar.getInstance();

	public FileFilter(final String pattern, final boolean enabled, final List<FileIcons.FileCategory> allowedTypes,
		final boolean allowFolders, final long minSize, final long maxSize, final long minDate, final long maxDate) {
		// Negative values mean: 'no limit'.
		final long minSz = minSize < 0L ? -1L : minSize;
		final long maxSz = maxSize < 0L ? -1L : maxSize;
		this.rules = FileFilter.parseRules(pattern);
		this.enabled = enabled;
		this.allowedTypes = new ArrayList<FileIcons.FileCategory>();
		this.allowFolders = allowFolders;
		this.minSize = minSz;
		this.maxSize = maxSz;
		this.minDate = truncateToDay(minDate);
		this.maxDate = truncateToDay(maxDate);
		// The list is copied, so later changes by the caller have no effect. Null leaves it empty,
		// and an empty list rejects every file, though folders are unaffected.
		if (allowedTypes != null) {
			this.allowedTypes.addAll(allowedTypes);
		}
	}

	// Timestamp will be truncated to 'day' granularity.
	private final long truncateToDay(final long time) {
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	// Syntax: "regular filter {"file|dir name fragment"} +"forced include"|-"forced exclude".
	// Parse into array of rules: "file|dir name fragment", "forced include", "forced exclude".
	// Note rules are already pre-sorted by mode. Second part of the rule is lower cased.
	private final static FilterRule[] parseRules(final String pattern) {
		FilterRule[] rules = null;
		if ((pattern != null) && (pattern.length() > 0)) {
			// Parse.
			final ArrayList<String> rules0 = new ArrayList<String>();
			final int num = pattern.length();
			char c = ' ', mode = 0;
			int m0 = -1, i = 0, j = 0;
			while (i <= num) {
				// At i == num a virtual trailing space is read, which flushes the last token.
				c = (i < num) ? pattern.charAt(i) : ' ';
				final boolean space = Character.isWhitespace(c);
				if (space || (c == '+') || (c == '-')) {
					// Add previous, update mode and mark of current.
					if (((i - m0) - 1) > 0) {
						rules0.add(mode + pattern.substring(m0 + 1, i));
						mode = 0;
					}
					if (!space) {
						mode = c;
					}
					m0 = i;
				}
				if (c == '"') {
					// Find closing quote. Only if name is not empty.
					if (((j = pattern.indexOf('"', i + 1)) != -1) && (j - i) > 1) {
						// Add pending rule, then the quoted one.
						if (((i - m0) - 1) > 0) {
							rules0.add(mode + pattern.substring(m0 + 1, i));
							mode = 0;
						}
						rules0.add(mode + pattern.substring(i + 1, j));
						mode = 0;
						// Parsing resumes after the closing quote, and the next token starts past
						// it.
						m0 = i = j;
					}
				}
				++i;
			}

			// Allocate and split (now need to sort by mode).
			rules = new FilterRule[rules0.size()];
			// Rules are ordered mode-less first, then '+', then '-'. The first loop in matches
			// relies on this order to stop at the first forced rule. Every token carries one of
			// these three modes, so the array fills exactly.
			int cnt = 0;
			for (final String r : rules0) {
				if (r.charAt(0) == 0) {
					rules[cnt++] = new FilterRule(r);
				}
			}
			for (final String r : rules0) {
				if (r.charAt(0) == '+') {
					rules[cnt++] = new FilterRule(r);
				}
			}
			for (final String r : rules0) {
				if (r.charAt(0) == '-') {
					rules[cnt++] = new FilterRule(r);
				}
			}
		}
		return rules; // Return!
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final boolean matches(final FsEntry entry) {
		boolean result = false;
		final boolean dir = entry.isDirectory();
		final boolean file = entry.isFile();
		if ((file | dir) && (!dir || allowFolders)) {
			if (file) {
				if (allowedTypes.isEmpty()) {
					return false;
				}
				final FileIcons.FileCategory cat = FileIcons.getFileCategory(entry.getSelf());
				if (!allowedTypes.contains(cat) && !allowedTypes.contains(cat.getBaseCategory())) {
					return false;
				}
			}
			if (file) {
				final long size = entry.getSize();
				// A negative size counts as unknown and passes the size limits.
				if (size >= 0L) {
					if (((minSize >= 0L) && (size < minSize)) || ((maxSize >= 0L) && (size > maxSize))) {
						return false;
					}
				}
			}
			if ((minDate > 0L) || (maxDate > 0L)) {
				final long modified = entry.getLastModified();
				// Entries without a positive modification time skip the date limits.
				if (modified > 0L) {
					final long cmp = truncateToDay(modified);
					if (((minDate > 0L) && (cmp < minDate)) || ((maxDate > 0L) && (cmp > maxDate))) {
						return false;
					}
				}
			}
			if ((rules != null) && (rules.length > 0)) {
				// With no mode-less rule, every name starts as a match. Otherwise at least one
				// fragment must occur in the lower-cased name.
				boolean match = rules[0].mode != 0;
				final String lname = entry.getName().toLowerCase();
				FilterRule rule;
				int i = 0;
				while ((i < rules.length) && ((rule = rules[i]).mode == 0)) {
					i++;
					if (!match) { // One of tests.
						if (lname.contains(rule.pattern)) {
							match = true;
						}
					}
				}
				if (match) {
					while (i < rules.length) {
						rule = rules[i++];
						// A '+' rule rejects names that lack its fragment, and a '-' rule rejects
						// names that contain it. E.g. "jpg +trip -tmp" keeps "trip.jpg" but drops
						// "trip_tmp.jpg" and "home.jpg".
						if (lname.contains(rule.pattern) ? (rule.mode == '-') : (rule.mode == '+')) {
							match = false;
							break;
						}
					}
				}
				result = match;
			}
			else {
				result = true; // No rules are fine.
			}
		}
		return result; // Return!
	}
}
