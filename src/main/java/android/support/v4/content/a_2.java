/*
 * Declares a class whose only member is a private static final Object constant.
 */
package android.support.v4.content;

public class a_2 
{

    private static final Object a = new Object();
}
