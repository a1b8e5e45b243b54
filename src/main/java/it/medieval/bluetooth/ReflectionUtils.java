/*
 * Reflection helpers that look up members declared directly on a class, make them accessible, and
 * read static int and String fields. Each find method either throws when the member is missing or,
 * with mustExist false, returns null, so callers that pass false must check the result.
 */
package it.medieval.bluetooth;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtils {

    /**
     * Requires the field to exist; the null receiver works because the field is static.
     */
    public static final int getStaticInt(final Class<?> clazz, final String name) 
            throws IllegalAccessException, NoSuchFieldException {
        return findField(clazz, true, name).getInt(null);
    }
    
    /**
     * Returns the wrapped target exception where there is one, else the cause, else the exception
     * itself; a null argument yields a new NullPointerException rather than throwing one.
     */
    public static final Throwable unwrap(final InvocationTargetException ex) {
        if(ex == null) {
            return new NullPointerException("kaboom: _ex is NULL!");
        }
        
        Throwable cause, inEx;
        cause = ex.getTargetException();
        inEx = ex.getCause();
        
        if(cause != null)
            return cause;
        else if(inEx != null)
            return inEx;
        return ex;
    }
    
    public static final Constructor<?> findConstructor(final Class<?> clazz, final boolean mustExist, final Class<?>... args) 
            throws NoSuchMethodException {
        Constructor<?> ctor = null;
        
        try {
            // getDeclaredConstructor sees only this class's own constructors, including private
            // ones, and setAccessible then opens them for use.
            ctor = clazz.getDeclaredConstructor(args);

            if(ctor != null) {
                if(!ctor.isAccessible())
                    ctor.setAccessible(true);
            }
        }
        catch(NoSuchMethodException nsme) {
            if(mustExist)
                throw nsme;
        }
        
        return ctor;
    }
    
    public static final Field findField(final Class<?> clazz, final boolean mustExist, final String name) 
            throws NoSuchFieldException {
        Field field = null;
        
        try {
            // Inherited fields are not found here, because getDeclaredField searches only the
            // given class.
            field = clazz.getDeclaredField(name);
            
            if(field != null) {
                if(!field.isAccessible())
                    field.setAccessible(true);
            }
        }
        catch(NoSuchFieldException nsfe) {
            if(mustExist)
                throw nsfe;
        }
        
        return field;
    }
    
    public static final Method findMethod(final Class<?> clazz, final boolean mustExist, final String name, final Class<?>... args) 
            throws NoSuchMethodException {
        Method method = null;
        
        try {
            method = clazz.getDeclaredMethod(name, args);

            if(method != null) {
                if(!method.isAccessible())
                    method.setAccessible(true);
            }
        }
        catch(NoSuchMethodException nsme) {
            if(mustExist)
                throw nsme;
        }

        return method;
    }
    
    public static final String getStaticString(final Class<?> clazz, final String name)
            throws IllegalAccessException, NoSuchFieldException {
        // The cast throws ClassCastException if the static field does not hold a String.
        return (String)findField(clazz, true, name).get(null);
    }
    
}
