package it.medieval.obex;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <b>HeaderSink</b> interface is implemented by object that aim to serve
 * as destination for headers to be sent inside packet.
 */
public interface HeaderSink {
    /**
     * Get the size (in bytes) of the packet.
     */
    abstract int getPacketSize();

    /**
     * Append specified header (and its relative content) to packet.
     *
     * @return  The length (in bytes) of the added header.
     *
     * @throws  Exception  if an error occurred.
     */
    abstract int addStreamHeader(int id, InputStream value) throws Exception;

    /**
     * Append specified header (and its relative content) to packet.
     */
    abstract void addIntHeader(int id, int value) throws IOException;

    /**
     * Append specified header (and its relative content) to packet.
     */
    abstract void addStringHeader(int id, String value) throws IOException;

    /**
     * Append specified header (and its relative content) to packet.
     */
    abstract void addBytesHeader(int id, byte[] value) throws IOException;
}
