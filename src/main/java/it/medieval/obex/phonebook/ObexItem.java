/*
 * Marker interface with no members; ObexEntry implements it.
 */
package it.medieval.obex.phonebook;

public interface ObexItem
{
}
