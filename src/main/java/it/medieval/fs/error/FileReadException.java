/*
 * Checked exception with an optional message, adding nothing beyond Exception.
 */
package it.medieval.fs.error;

public final class FileReadException extends Exception {

    public FileReadException() {
        super();
    }

    public FileReadException(String message) {
        super(message);
    }
}
