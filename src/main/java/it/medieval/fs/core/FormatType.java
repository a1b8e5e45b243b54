/*
 * Format tags for entries; FsEntry substitutes DEFAULT when given null.
 */
package it.medieval.fs.core;

public enum FormatType {
    DEFAULT,
    DEFLATE32,
    DEFLATE64,
    GIF,
    VCARD
}
