package it.medieval.lib.io;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Finds an object of a given class in the wrapper chain of a stream.
 */
public final class Deserializer
{
	private Deserializer()
	{
	}

	/**
	 * Walks from the stream through the input stream each wrapper holds, and returns the first
	 * object that is an instance of the class, or null when the chain holds none.
	 */
	public static final Object read(final InputStream stream, final Class<?> cls)
	{
		Object current = stream;

		while (current != null)
		{
			if (cls.isInstance(current))
				return current;

			current = wrapped(current);
		}

		return null;
	}

	// The first non-null InputStream field of the object (its own class first), or null.
	private static final Object wrapped(final Object owner)
	{
		for (Class<?> c = owner.getClass(); c != null && c != InputStream.class; c = c.getSuperclass())
		{
			for (final Field field : c.getDeclaredFields())
			{
				if (InputStream.class.isAssignableFrom(field.getType()) && !Modifier.isStatic(field.getModifiers()))
				{
					try
					{
						field.setAccessible(true);
						final Object value = field.get(owner);

						if (value != null && value != owner)
							return value;
					}
					catch (final Throwable t)
					{
						// not reachable: the chain ends here
					}
				}
			}
		}

		return null;
	}
}
