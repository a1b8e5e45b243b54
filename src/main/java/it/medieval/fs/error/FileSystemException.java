/*
 * Checked exception with an optional message, adding nothing beyond Exception.
 */
package it.medieval.fs.error;

public final class FileSystemException extends Exception {

    public FileSystemException() {
        super();
    }

    public FileSystemException(String message) {
        super(message);
    }
}
