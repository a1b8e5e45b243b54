package it.medieval.util.io;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * ClassDumper
 * 
 */
public final class ClassDumper {

	/**
	 * Dump the contents of the specified class to the given StringBuffer.
	 * 
	 * @param out
	 *            the output StringBuffer
	 * @param className
	 *            the class name
	 */
	public static final void dumpClass(StringBuffer out, String className) {
		// A null array means no descent into sub-classes.
		dumpClass(out, className, (String[]) null);
	}

	/**
	 * Dump the contents of the specified class to the given StringBuffer.
	 * 
	 * @param out
	 *            the output StringBuffer
	 * @param className
	 *            the class name
	 * @param subClassName
	 *            the sub-class name
	 */
	public static final void dumpClass(StringBuffer out, String className, String subClassName) {
		dumpClass(out, className, new String[] { subClassName });
	}

	/**
	 * Dump the contents of the specified class to the given StringBuffer.
	 * 
	 * @param out
	 *            the output StringBuffer
	 * @param className
	 *            the class name
	 * @param subClassNames
	 *            the optional sub-class name(s)
	 */
	public static final void dumpClass(StringBuffer out, String className, String[] subClassNames) {
		Class<?> cls = null;
		String realName = className;
		try {
			// Try the native way.
			cls = Class.forName(realName);

			// What about sub-class(es)?
			if (subClassNames != null) {
				Class<?>[] subClasses;
				// Each name is searched among the declared classes of the class found so far, so
				// {"A","B"} reaches Outer$A$B. Matching ignores case, and realName keeps the
				// spelling as requested.
				for (String subClass : subClassNames) {
					// Search this sub-class
					subClasses = cls.getDeclaredClasses();
					boolean found = false;
					for (Class<?> c : subClasses) {
						if (subClass.equalsIgnoreCase(c.getSimpleName())) {
							realName += "$" + subClass;
							// Descend into the matching sub-class.
							cls = c;
							found = true;
						}
					}
					// For an unmatched name the dump is skipped, and the Throwable catch below
					// prints the full requested name with this message.
					if (found == false) {
						cls = null;
						throw new Exception("Sub-class \"" + subClass + "\" not found.");
					}
				}
			}
		} catch (ExceptionInInitializerError err) {
			// Class.forName runs static initializers, and a failing one lands here. Both the cause
			// and the wrapped exception are printed when present.
			appendFullName(out, className, subClassNames);
			out.append("> ");
			out.append(err.toString());
			if (err.getCause() != null) {
				out.append("\n\n");
				out.append("CAUSE: ");
				out.append(err.getCause().toString());
			}
			if (err.getException() != null) {
				out.append("\n\n");
				out.append("EXCEPTION: ");
				out.append(err.getException().toString());
			}
		} catch (ClassNotFoundException ex) {
			// This branch prints without the name prefix used by the other branches.
			out.append(ex.toString());
		} catch (Throwable thr) {
			appendFullName(out, className, subClassNames);
			out.append("> ");
			out.append(thr.toString());
		}
		// Only a fully resolved class is dumped. The separator below is always appended, even
		// after an error.
		if (cls != null) {
			out.append("CLASS> " + realName);
			Class<?>[] internalClasses;
			internalClasses = cls.getDeclaredClasses(); // Internal classes,
			// interfaces and enums
			for (int i = 0; i < internalClasses.length; ++i) {
				out.append("\n| " + internalClasses[i].toString());
			}
			out.append("\n\nCONSTRUCTORS>");
			Constructor<?>[] constructors = cls.getDeclaredConstructors();
			for (int i = 0; i < constructors.length; ++i) {
				out.append("\n+ " + constructors[i].toString());
			}
			out.append("\n\nFIELDS>");
			Field[] fields = cls.getDeclaredFields();
			String tmp;
			Object obj;
			for (int i = 0; i < fields.length; ++i) {
				// get(null) reads only static fields. Instance fields throw, and the catch prints
				// them without a value.
				fields[i].setAccessible(true);
				try {
					obj = fields[i].get(null);
					// toString may itself return null, hence the second check below.
					tmp = (obj != null ? obj.toString() : "(null)");
					out.append("\n* " + fields[i].toString() + " = \"" + (tmp != null ? tmp : "(null)") + "\"");
				} catch (Throwable thr) {
					out.append("\n* " + fields[i].toString());
				}
			}
			out.append("\n\nMETHODS>");
			Method[] methods = cls.getDeclaredMethods();
			for (int i = 0; i < methods.length; ++i) {
				out.append("\n- " + methods[i].toString());
			}
		}
		out.append("\n\n\n===\n\n\n");
	}

	/**
	 * Append the class name followed by the sub-class names, separated by '$'.
	 * 
	 * @param out
	 *            the output StringBuffer
	 * @param className
	 *            the class name
	 * @param subClassNames
	 *            the optional sub-class name(s)
	 */
	private static final void appendFullName(StringBuffer out, String className, String[] subClassNames) {
		// A null class name or sub-class list prints only what exists. Each sub-class gets a '$'
		// prefix, e.g. "a.B" with {"C"} gives "a.B$C".
		if (className != null) {
			out.append(className);
		}
		if (subClassNames != null) {
			for (String subClass : subClassNames) {
				out.append('$');
				out.append(subClass);
			}
		}
	}
}
