package it.medieval.archive.zip;

import java.util.Calendar;
import java.util.Date;

/** Converts dates to and from the MS-DOS time and date fields (local time, 2 seconds steps). */

final class ZipDosTime
{
	private static final Calendar toCalendar(Date date)
	{
		Calendar calendar;

		calendar = Calendar.getInstance();
		calendar.setTime(date);

		return calendar;
	}

	/** Hour in bits 11-15, minute in bits 5-10, second / 2 in bits 0-4. */

	public static final short toDosTime(Date date)
	{
		Calendar c = toCalendar(date);

		return (short)((c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) >>> 1));
	}

	/** Year - 1980 in bits 9-15 (dates before 1980 give 1980), month in bits 5-8, day in bits 0-4. */

	public static final short toDosDate(Date date)
	{
		Calendar c = toCalendar(date);

		if (c.get(Calendar.YEAR) < 1980)
			return (short)((1 << 5) | 1);

		return (short)(((c.get(Calendar.YEAR) - 1980) << 9) | ((c.get(Calendar.MONTH) + 1) << 5) | c.get(Calendar.DAY_OF_MONTH));
	}

	/** Returns the date that the two fields tell. */

	public static final Date toDate(short dosDate, short dosTime)
	{
		Calendar c;

		c = Calendar.getInstance();
		c.clear();
		c.set(((dosDate >>> 9) & 0x7F) + 1980, ((dosDate >>> 5) & 0x0F) - 1, dosDate & 0x1F,
			(dosTime >>> 11) & 0x1F, (dosTime >>> 5) & 0x3F, (dosTime & 0x1F) << 1);

		return c.getTime();
	}
}
