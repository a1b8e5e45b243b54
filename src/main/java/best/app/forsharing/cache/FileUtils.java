/*
 * Static helpers for display text and for launching activities or probing files without letting
 * exceptions escape; the size formatter picks a binary unit by repeated division by 1024.
 */
package best.app.forsharing.cache;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public final class FileUtils
{
	private static final String[] units = new String[] { "bytes", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB", "ZiB", "YiB" };
	
	public static final String defaultSpaces()
	{
		return FileUtils.spaces(128);
	}
	
	public static final String spaces(final int count)
	{
		final StringBuffer buffer = new StringBuffer(count);
		
		// The loop bound is the buffer's capacity, which equals count, so the result has exactly
		// count spaces.
		for (int i = 0; i < buffer.capacity(); i++)
		{
			buffer.append(' ');
		}
		
		return buffer.toString();
	}
	
	public static final String formatSize(long value)
	{
		long remainder = value;
		int index = 0;
		
		// Example: 1536 shifts once to 1 with remainder 1536 and index 1, giving "1.50 KiB";
		// exactly 1024 stays "1024 bytes" because the test is strict.
		while (value > 1024L)
		{
			remainder = value;
			
			value >>>= 10;
			index++;
		}
		
		if (index > 0)
		{
			// Whole units plus the fraction from the bits shifted out last.
			return String.format("%1.2f %s", (remainder & 0x3FFL) * 0x1p-10d + value, units[index]);
		}
		
		return String.format("%d %s", value, units[index]);
	}
	
	public static final void startActivityForResultSafe(final Activity context, final Intent intent, final int requestCode)
	{
		try
		{
			context.startActivityForResult(intent, requestCode);
		}
		catch (Throwable t)
		{
		}
	}
	
	public static final void startActivitySafe(final Context context, final Intent intent)
	{
		try
		{
			// Starting an activity from a context that is not an Activity needs
			// FLAG_ACTIVITY_NEW_TASK; any failure, such as no matching activity, is silently
			// dropped.
			if (!(context instanceof Activity))
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			context.startActivity(intent);
		}
		catch (Throwable t)
		{
		}
	}
	
	public static final boolean fileExists(final String path)
	{
		boolean value = false;
		
		try
		{
			value = new File(path).exists();
		}
		catch (Throwable t)
		{
		}
		
		return value;
	}
	
	public static final String formatCount(final long value)
	{
		return String.format("%,d", value);
	}
	
	public static final String formatBytes(final long value)
	{
		return FileUtils.formatCount(value) + ' ' + FileUtils.units[0];
	}
}
