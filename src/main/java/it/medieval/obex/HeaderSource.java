package it.medieval.obex;

/**
 * The <b>HeaderSource</b> interface is implemented by object that aim
 * to serve as source for received packet headers.
 */
public interface HeaderSource {
    /**
     * Rewind the packet content at packet begin (first header).
     */
    abstract void rewind();

    /**
     * Verify if the packet has one or more header to read.
     */
    abstract boolean hasMoreHeaders();

    /**
     * Get another header from the source.
     *
     * @return  Returned header.
     *
     * @throws  Exception  if an error occurred.
     */
    abstract ObexHeader readHeader() throws Exception;
}
