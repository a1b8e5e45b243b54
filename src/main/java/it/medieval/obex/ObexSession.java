package it.medieval.obex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <b>ObexSession</b> class implements the client side of an OBEX session.
 * OBEX session works with an input stream to read bytes from server and
 * an output stream to send bytes to server.
 * Operations supported:
 *      startPut / putBytes / finishPut - Start/Continue/Complete put operation,
 *                                        where the object is sent starting from
 *                                        byte arrays;
 *      putStream                       - Put an object to server given as
 *                                        an input stream;
 *      getBytes / getNextChunk         - Get an object from server and return
 *                                        it as byte array chunk(s);
 *      getStream                       - Get an object from server and write
 *                                        it to the given output stream.
 * Transfer informations (length, name, type, time, description and
 * application parameters) are parsed from the first "response" to a GET
 * command; name and length fall back to the values given in input.
 *
 * This class doesn't handle OBEX authentication.
 */
public final class ObexSession {
    /**
     * These flags and transfer fields go through synchronized accessors, so an abort() from
     * another thread is seen by a running transfer loop.
     */
    private boolean connected, aborted, createFlag, backupFlag, operationActive;
    private int transferred, totalLength;
    private String name, description;
    private byte[] typeBytes, timeBytes;
    private HeaderList parameters;
    private InputStream input;
    private OutputStream output;
    /**
     * A connectionId of -1 means the server gave no Connection ID, and initRequest then adds none.
     * maxPacket stays between 255 and 8192.
     */
    private int connectionId, maxPacket;
    private PacketReader reader;
    private PacketBuilder writer;

    /**
     * Create a new empty OBEX session using the given input and output streams.
     */
    public ObexSession(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
        connectionId = -1;
        maxPacket = 255;
        // The reader is sized for the 8192-byte maximum that every CONNECT request announces.
        reader = new PacketReader(8192);
        // connect() and disconnect() replace the writer whenever maxPacket changes.
        writer = new PacketBuilder(maxPacket);
    }

    //
    // Thread-safe accessors.
    //
    private final synchronized void addTransferred(int length) {
        transferred += length;
    }

    private final synchronized void setConnected(boolean flag) {
        connected = flag;
    }

    private final synchronized void setAborted(boolean flag) {
        aborted = flag;
    }

    private final synchronized void setOperationActive(boolean flag) {
        operationActive = flag;
    }

    private final synchronized boolean isAborted() {
        return aborted;
    }

    //
    // OPERATION METHODS.
    //
    /**
     * Write next body header (with BODY/END-OF-BODY "opcode") to active packet.
     *
     * @return  The amount of placed bytes or 0 if no more data available.
     *
     * @throws  Exception  if an error occurred.
     */
    protected final int writeBody(InputStream input) throws Exception {
        // Passing true lets an empty stream turn the packet into a final PUT that carries
        // END-OF-BODY.
        return writeBodyHeader(true, input);
    }

    /**
     * Get the next body header from reader and write bytes to the given output
     * stream.
     *
     * @return  The total number of bytes readen.
     *
     * @throws  Exception  if an error occurred.
     */
    protected final int readBody(OutputStream output) throws Exception {
        ObexHeader hdr;
        try {
            // Non-body headers are skipped. Only the first BODY (72) or END-OF-BODY (73) header is
            // copied, and 0 means none was found.
            while (reader.hasMoreHeaders()) {
                hdr = reader.readHeader();
                // BODY or END-OF-BODY header.
                if (hdr.getId() == 72
                 || hdr.getId() == 73) {
                    hdr.writeTo(output);
                    return hdr.getLength();
                }
            }
            return 0;
        } catch (Exception e) {
            throw new Exception("Can't read body header from \"response\" packet.\n\nReason:\n" + e.getMessage());
        }
    }

    /**
     * Start putting a new object to server specifying its name, length, time,
     * type and description.
     * You must call putBytes() to send the object data and finishPut() to
     * complete the operation.
     *
     * @return  The packet size available for the next chunk, or -1 if the
     *          server completed the operation.
     *
     * @throws  Exception  if an error occurred.
     */
    public final int startPut(String name,
                              int length,
                              byte[] time,
                              byte[] type,
                              String description) throws Exception {
        int result;

        // Validate OBEX server state.
        if (!isConnected()) {
            throw new Exception("OBEX session closed.");
        }
        if (isOperationActive()) {
            throw new Exception("GET/PUT operation already started.");
        }
        // The flag is set before the try, so a failure inside goes through endOperation, which
        // sends ABORT while the flag is set.
        setOperationActive(true);
        setTransferState(name, length, time, type, description, null);

        // Send request and receive first response.
        try {
            // PUT (2) has no Final bit, so more packets follow. The header ids are 195 Length, 1
            // Name, 68 Time, 66 Type and 5 Description. A negative length sends no Length header.
            initRequest(2, true);
            if (length >= 0) {
                writer.addIntHeader(195, length);
            }
            if (name != null) {
                writer.addStringHeader(1, name);
            }
            if (time != null) {
                writer.addBytesHeader(68, time);
            }
            if (type != null) {
                writer.addBytesHeader(66, type);
            }
            if (description != null) {
                writer.addStringHeader(5, description);
            }
            // An empty BODY header placeholder goes into the first PUT packet.
            writer.writeHeaderPlaceholder(72);
            sendRequest();
            receiveResponse();
            parseResponse();
            checkContinue();

            // 144 is CONTINUE. The only other code checkContinue lets through is SUCCESS, which
            // means the server has already finished the PUT.
            if (reader.getOpcode() != 144) {
                // Server doesn't expect more data: operation completed.
                setOperationActive(false);
                return -1;
            }

            // Server expects body(s). Prepare next PUT request.
            initRequest(2, false);
            // The next PUT was just prepared without Connection ID; putBytes() and finishPut() add
            // bodies to it.
            result = writer.getPacketSize();
            return result;
        } catch (Exception e) {
            // Handle fault: close put operation.
            try { endOperation(); } catch (Exception e2) {}
            throw e;
        }
    }

    /**
     * Write next body (with BODY "opcode") to active packet.
     * If "final" flag is true and no body bytes were written, the packet
     * opcode is set to PUT with Final bit and an END-OF-BODY header is added.
     *
     * @return  The amount of written bytes.
     *
     * @throws  Exception  if an error occurred.
     */
    protected final int writeBodyHeader(boolean isFinal,
                                        InputStream input) throws Exception {
        int result;
        try {
            // A null stream, or a getPacketSize() that is not positive, writes nothing and returns
            // 0.
            if (input != null
             && writer.getPacketSize() > 0) {
                // When a final write places no bytes, the opcode becomes 130 (PUT with Final bit)
                // and an END-OF-BODY (73) header closes the object.
                result = writer.addStreamHeader(72, input);
                if (isFinal && result <= 0) {
                    writer.setOpcode(130);
                    writer.writeHeaderPlaceholder(73);
                }
            } else {
                result = 0;
            }
            return result;
        } catch (Exception e) {
            throw new Exception("Can't write body header to \"request\" packet.\n\nReason:\n" + e.getMessage());
        }
    }

    /**
     * Initialize active packet for "request" send to server.
     * This will reset packet writer buffer and place command opcode and
     * command specific fields (ConnectionID is placed only if given flag is true).
     *
     * @throws  Exception  if an error occurred.
     */
    protected final void initRequest(int opcode,
                                     boolean writeConnectionID)
                                     throws Exception {
        try {
            // beginPacket discards whatever the previous request held.
            writer.beginPacket(opcode);
            // CONNECT
            if (opcode == 128) {
                // 8192 matches the reader buffer size.
                writer.writeMaxPacketLength(8192);
            }
            // SETPATH
            if (opcode == 133) {
                // The flags come from fields, so setPath() must store them before calling this.
                writer.writeConnectFlags(createFlag, backupFlag);
            }
            // Only the first packet of an operation passes true; continuation packets carry no
            // Connection ID.
            if (writeConnectionID
             && connectionId != -1) {
                writer.addIntHeader(203, connectionId);
            }
        } catch (Exception e) {
            throw new Exception("Can't initialize \"request\" packet.\n\nReason:\n" + e.getMessage());
        }
    }

    /**
     * Extract transfer informations from the current "response".
     *
     * @param  name           File name of the received object given by the user.
     * @param  totalLength    Total length (in bytes) of the received object given by the user.
     *
     * @throws  Exception     if an error occurred.
     */
    protected final synchronized void readTransferInfo(String name, int totalLength) throws Exception {
        ObexHeader hdr;

        // Extract transfer informations from "response".
        try {
            // This consumes every remaining header, so callers must rewind the reader before
            // looking for bodies.
            while (reader.hasMoreHeaders()) {
                hdr = reader.readHeader();
                switch (hdr.getId()) {
                    case 1: // Name
                        this.name = hdr.readString();
                        break;
                    case 5: // Description
                        description = hdr.readString();
                        break;
                    case 66: // Type
                        typeBytes = hdr.readBytes();
                        break;
                    case 68: // Time
                        timeBytes = hdr.readBytes();
                        break;
                    case 76: // Application parameters
                        parameters = HeaderList.parse(hdr.readBytes());
                        break;
                    case 195: // Length
                        // Length has 4-byte encoding, and readInt2 reads it as a signed big-endian
                        // int.
                        this.totalLength = hdr.readInt2();
                        break;
                }
            }
            // A missing, zero or negative Length falls back to the caller's value, and a missing
            // Name falls back likewise.
            if (this.totalLength <= 0) {
                this.totalLength = totalLength;
            }
            if (this.name == null) {
                this.name = name;
            }
        } catch (Exception e) {
            throw new Exception("Can't read transfer informations from \"response\" packet.\n\nReason:\n" + e.getMessage());
        }
    }

    /**
     * Initialize transfer state with given values.
     */
    protected final synchronized void setTransferState(String name,
                                                       int totalLength,
                                                       byte[] timeBytes,
                                                       byte[] typeBytes,
                                                       String description,
                                                       HeaderList parameters) {
        this.transferred = 0;
        this.totalLength = totalLength;
        this.name = name;
        this.timeBytes = timeBytes;
        this.typeBytes = typeBytes;
        this.description = description;
        this.parameters = parameters;
    }

    /**
     * Set current path on the server.
     *
     * @param  name           Path to the desired folder.
     * @param  create         Create flag of the SETPATH request.
     * @param  backup         Backup flag of the SETPATH request.
     *
     * @throws  Exception     if an error occurred.
     */
    public final void setPath(String name, boolean create, boolean backup) throws Exception {
        if (!isConnected()) {
            throw new Exception("OBEX session closed.");
        }
        // These are stored before initRequest because it writes them into the SETPATH packet.
        createFlag = create;
        backupFlag = backup;

        // Prepare, send and receive packet.
        initRequest(133, true);
        if (name != null) {
            // An empty name is passed on as null, while a null name sends no Name header at all.
            writer.addStringHeader(1, name.isEmpty() ? null : name);
        }
        sendRequest();
        receiveResponse();

        // Parse and check response.
        parseResponse();
        // SETPATH requires SUCCESS; CONTINUE is refused here.
        checkSuccess();
    }

    /**
     * Connect to the specified OBEX service.
     *
     * @param  target         Data sent with target header.
     *
     * @throws  Exception     if an error occurred.
     */
    public final void connect(byte[] target) throws Exception {
        if (isConnected()) {
            throw new Exception("OBEX session already established.");
        }

        // Prepare, send and receive packet.
        initRequest(128, true);
        // 70 is Target. CONNECT carries no Connection ID because connectionId is -1 before the
        // first connect and after disconnect.
        if (target != null) {
            writer.addBytesHeader(70, target);
        }
        sendRequest();
        receiveResponse();

        // Parse and validate response. Max packet length is kept between 255 and 8K.
        parseResponse();
        checkSuccess();
        try {
            // This must run before the header loop: it reads version, flags and max length after
            // the packet header, then moves the header start past them.
            maxPacket = reader.parseConnect();
            // A server announcing 100 gives 255, and one announcing 65535 gives 8192.
            if (maxPacket < 255) {
                maxPacket = 255;
            }
            if (maxPacket > 8192) {
                maxPacket = 8192;
            }
        } catch (Exception e) {
            throw new Exception("Can't parse CONNECT specific parameters.\n\nReason:\n" + e.getMessage());
        }

        // Search for CONNECTION_ID.
        writer = new PacketBuilder(maxPacket);
        // The writer has just been rebuilt at the negotiated size.
        try {
            while (reader.hasMoreHeaders()) {
                ObexHeader hdr = reader.readHeader();
                // 203 is Connection ID, and only the first one is kept.
                if (hdr.getId() == 203) {
                    connectionId = hdr.readInt2();
                    break;
                }
            }
        } catch (Exception e) {
            throw new Exception("Can't search for connectionID header in \"response\" packet.\n\nReason:\n" + e.getMessage());
        }
        // This is set last, so any failure above leaves the session disconnected.
        setConnected(true);
    }

    /**
     * Check if OBEX session has been correctly established and still active.
     */
    public final synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Put an object specifying its name, length, input stream, time, type
     * and description.
     *
     * @return  False if the operation was aborted, true otherwise.
     *
     * @throws  Exception     if an error occurred.
     */
    public final boolean putStream(InputStream input,
                                   String name,
                                   int length,
                                   byte[] time,
                                   byte[] type,
                                   String description) throws Exception {
        boolean isFinal, more;
        int total;

        // Validate OBEX state.
        if (!isConnected()) {
            throw new Exception("OBEX session closed.");
        }
        // putStream neither checks nor sets the operation flag.
        setTransferState(name, length, time, type, description, null);
        // A null stream sends one final PUT (130) with metadata headers and no body.
        isFinal = (input == null);

        // Send request and receive first response.
        try {
            initRequest(isFinal ? 130 : 2, true);
            if (length >= 0) {
                writer.addIntHeader(195, length);
            }
            if (name != null) {
                writer.addStringHeader(1, name);
            }
            if (time != null) {
                writer.addBytesHeader(68, time);
            }
            if (type != null) {
                writer.addBytesHeader(66, type);
            }
            if (description != null) {
                writer.addStringHeader(5, description);
            }
            total = writeBody(input);
            do {
                // Send packet to server. Response contain "continue" or "success" code.
                sendRequest();
                // Bytes are counted once sent, before the server answers.
                if (total > 0) {
                    addTransferred(total);
                }
                receiveResponse();
                parseResponse();
                checkContinue();
                // The loop continues only on CONTINUE after a packet that carried body bytes. A
                // packet with 0 body bytes was made final by writeBodyHeader, so its response ends
                // the loop.
                more = (reader.getOpcode() == 144) && total > 0;
                if (more) {
                    // Server expects more body(s). Send next request.
                    if (isAborted()) {
                        sendAbort();
                        return false;
                    }
                    initRequest(2, false);
                    total = writeBody(input);
                }
            } while (more);

            return true;
        } finally {
            // The abort request is cleared on every exit, including exceptions.
            setAborted(false);
        }
    }

    /**
     * Get an object from server specifying its name, type and application
     * parameters.
     * Readen bytes will be stored into the given output stream.
     *
     * @return  False if the operation was aborted, true otherwise.
     *
     * @throws  Exception     if an error occurred.
     */
    public final boolean getStream(OutputStream output,
                                   String name,
                                   int length,
                                   byte[] type,
                                   HeaderList parameters) throws Exception {
        boolean first, isFinal;
        int total;

        // Prepare, send request and receive first response.
        if (!isConnected()) {
            throw new Exception("OBEX session closed.");
        }
        // Unlike getBytes(), this neither checks nor sets the operation flag.
        resetTransfer();
        try {
            // 131 is GET with Final bit, and 76 is Application Parameters.
            initRequest(131, true);
            if (name != null) {
                writer.addStringHeader(1, name);
            }
            if (type != null) {
                writer.addBytesHeader(66, type);
            }
            if (parameters != null) {
                writer.addBytesHeader(76, parameters.toBytes());
            }
            first = true;
            do {
                sendRequest();
                receiveResponse();
                parseResponse();
                checkContinue();
                // isFinal holds true while the server answers CONTINUE; the loop stops on SUCCESS.
                isFinal = (reader.getOpcode() == 144);
                if (first) {
                    // Transfer info comes from the first response only, and the rewind lets
                    // readBody scan the same headers for the body.
                    readTransferInfo(name, length);
                    reader.rewind();
                }

                // Handle data.
                total = readBody(output);
                if (total > 0) {
                    addTransferred(total);
                }

                // Send continue request.
                if (first && isFinal) {
                    // After the first CONTINUE the request is rebuilt as a bare GET. Later rounds
                    // resend it without rebuilding.
                    initRequest(131, false);
                    first = false;
                }
                // Abort is honoured only while the server still has data.
                if (isFinal && isAborted()) {
                    sendAbort();
                    return false;
                }
            } while (isFinal);
        } finally {
            setAborted(false);
        }
        return true;
    }

    /**
     * Send next chunk of bytes as body header(s) to server.
     * If array is null or zero-length, nothing is sent.
     * You must call finishPut() function after all chunks sent.
     *
     * @return  True if chunk was successfully received by server.
     *
     * @throws  Exception  if an error occurred.
     */
    public final boolean putBytes(byte[] data, int offset, int length) throws Exception {
        ByteArrayInputStream bais;
        int total;

        // With no active operation, nothing is sent and false is returned.
        if (isOperationActive()) {
            // Verify OBEX session state.
            if (!isConnected()) {
                throw new Exception("OBEX session closed.");
            }
            if (data != null
             && length > 0) {
                bais = new ByteArrayInputStream(data, offset, length);
            } else {
                // A null or empty chunk only prepares the next PUT request and returns true.
                bais = new ByteArrayInputStream(new byte[0], 0, 0);
            }

            // Handle all available data.
            try {
                do {
                    // With all bytes placed, a fresh PUT is prepared for the next putBytes() or
                    // finishPut().
                    if (bais.available() <= 0) {
                        // All data sent. Prepare next request.
                        initRequest(2, false);
                        return true;
                    }
                    // On abort, endOperation sends ABORT because the flag is still set.
                    if (isAborted()) {
                        // Abort PUT operation.
                        endOperation();
                        return false;
                    }

                    // Write body header and send packet to server.
                    total = writeBodyHeader(false, bais);
                    if (total <= 0) {
                        // Can't write required body header.
                        return true;
                    }
                    sendRequest();
                    addTransferred(total);

                    // Parse data.
                    receiveResponse();
                    parseResponse();
                    checkContinue();
                    if (reader.getOpcode() == 144) {
                        // Server expects more data. Prepare next request.
                        initRequest(2, false);
                    }
                } while (reader.getOpcode() == 144);

                // Response is "success": transfer completed, close PUT operation.
                setOperationActive(false);
            } catch (Exception e) {
                // Handle fault: close put operation.
                try { endOperation(); } catch (Exception e2) {}
                throw e;
            }
        }
        // This is reached with no active operation, or after a SUCCESS response closed the PUT.
        return false;
    }

    /**
     * Get new object from server specifying its name, type and application
     * parameters.
     * You must call getNextChunk() to read the rest of the object.
     *
     * @return  The first chunk of the object.
     *
     * @throws  Exception  if an error occurred.
     */
    public final byte[] getBytes(String name,
                                 int length,
                                 byte[] type,
                                 HeaderList parameters) throws Exception {
        byte[] result;
        int total;

        // Validate OBEX server state.
        if (!isConnected()) {
            throw new Exception("OBEX session closed.");
        }
        if (isOperationActive()) {
            throw new Exception("GET/PUT operation already started.");
        }
        setOperationActive(true);

        // Send request and receive first response.
        try {
            // Fields are cleared first so readTransferInfo's fallbacks see no leftover name or
            // length.
            resetTransfer();
            initRequest(131, true);
            if (name != null) {
                writer.addStringHeader(1, name);
            }
            if (type != null) {
                writer.addBytesHeader(66, type);
            }
            if (parameters != null) {
                writer.addBytesHeader(76, parameters.toBytes());
            }
            sendRequest();
            receiveResponse();
            parseResponse();
            checkContinue();
            readTransferInfo(name, length);
            // readTransferInfo consumed every header, so the rewind lets readBodyChunk find the
            // first body.
            reader.rewind();

            // Get first chunk.
            result = readBodyChunk();
            // result is null when the first response has no body header.
            total = (result != null) ? result.length : 0;
            if (total > 0) {
                addTransferred(total);
            }

            // Handle data.
            if (reader.getOpcode() == 144) {
                // Response has body(s). Send getNextChunk() request
                // and handle response until is not null (valid data).
                initRequest(131, false);
                // A CONTINUE without a body gives null, so chunks are requested until data arrives
                // or the operation closes. result can still be null at the end.
                while (result == null
                    && isOperationActive()) {
                    result = getNextChunk();
                }
            } else {
                // Response doesn't have body(s). We have readen the object.
                setOperationActive(false);
            }
            return result;
        } catch (Exception e) {
            // Handle fault: close get operation.
            try { endOperation(); } catch (Exception e2) {}
            throw e;
        }
    }

    /**
     * Reset all fields associated with an object.
     */
    public final synchronized void resetTransfer() {
        transferred = 0;
        // -1 marks an unknown length.
        totalLength = -1;
        name = null;
        timeBytes = null;
        typeBytes = null;
        description = null;
        parameters = null;
    }

    /**
     * Get the total length (in bytes) of the transferred object.
     */
    public final synchronized int getTotalLength() {
        return totalLength;
    }

    /**
     * Request abort of the active operation.
     */
    public final void abort() {
        // This only sets a flag. The transfer sends ABORT at its next check, and a blocked read is
        // not interrupted.
        setAborted(true);
    }

    /**
     * Disconnect from the OBEX service.
     *
     * @throws  Exception  if an error occurred.
     */
    public final void disconnect() throws Exception {
        // Validate OBEX session state.
        if (!isConnected()) {
            throw new Exception("OBEX session already closed.");
        }

        // Send request and receive response.
        initRequest(129, true);
        // The DISCONNECT (129) response is received, but its code is not checked.
        sendRequest();
        receiveResponse();
        // This is not reached if send or receive throws, so the session then stays connected.
        setConnected(false);

        // Reset OBEX parameters to default values.
        connectionId = -1;
        // These are the defaults used before connect(), so a later connect() starts from them.
        maxPacket = 255;
        writer = new PacketBuilder(maxPacket);
    }

    /**
     * Check if this OBEX session is in the middle of an OBEX operation
     * (initiated by startPut() / getBytes()).
     */
    public final synchronized boolean isOperationActive() {
        return operationActive;
    }

    /**
     * Terminate active operation (get/put), sending an abort if it is still
     * active.
     *
     * @throws  Exception  if an error occurred.
     */
    public final void endOperation() throws Exception {
        try {
            // ABORT is sent only while the flag is still set; callers clear it first once the
            // server has finished.
            if (isOperationActive()) {
                sendAbort();
            }
        } finally {
            // Both flags are cleared even when sending ABORT fails.
            setAborted(false);
            setOperationActive(false);
        }
    }

    /**
     * Get the next chunk of bytes of object repesented by this OBEX session.
     * If object session doesn't represent a valid get operation, a null array
     * will be returned.
     * If current active operation terminate, it will be closed by this function.
     *
     * @throws  Exception  if an error occurred.
     */
    public final byte[] getNextChunk() throws Exception {
        byte[] result;
        int total;

        // null is returned when no operation is active.
        result = null;
        if (isOperationActive()) {
            // Validate OBEX session state.
            if (!isConnected()) {
                throw new Exception("OBEX session closed.");
            }
            try {
                // A CONTINUE without a body leads straight to another request.
                while (!isAborted()) {
                    sendRequest();
                    receiveResponse();
                    parseResponse();
                    checkContinue();
                    result = readBodyChunk();
                    total = (result != null) ? result.length : 0;
                    if (total > 0) {
                        addTransferred(total);
                    }
                    // A SUCCESS response closes the operation, and its chunk may be null.
                    if (reader.getOpcode() != 144) {
                        // No more chunks in OBEX object. Can close get operation.
                        setOperationActive(false);
                        return result;
                    }
                    if (result != null) {
                        // Object contains more chunks. Return this one.
                        return result;
                    }
                }
                // Operation aborted: close it.
                endOperation();
            } catch (Exception e) {
                // Handle fault: close active operation.
                try { endOperation(); } catch (Exception e2) {}
                throw e;
            }
        }
        return result;
    }

    /**
     * Complete OBEX put operation sending an empty packet with Final! bit set.
     * The active operation is always closed by this function.
     *
     * @return  True if put operation end with success.
     */
    public final boolean finishPut() throws Exception {
        ByteArrayInputStream bais;
        boolean result;

        result = false;
        if (isOperationActive()) {
            // Validate OBEX state.
            if (!isConnected()) {
                throw new Exception("OBEX session closed.");
            }
            // writeBodyHeader marks this packet final with END-OF-BODY only if addStreamHeader
            // reports no bytes for the empty stream.
            bais = new ByteArrayInputStream(new byte[0], 0, 0);
            try {
                writeBodyHeader(true, bais);
                sendRequest();
                receiveResponse();
                parseResponse();
                checkContinue();
                // Clearing the flag on completion keeps endOperation from sending ABORT.
                if (reader.getOpcode() != 144) {
                    // Put completed: close operation without sending abort.
                    setOperationActive(false);
                    result = true;
                }
            } finally {
                // This always closes the operation. An ABORT failure is swallowed, while an
                // earlier exception still propagates.
                try { endOperation(); } catch (Exception e) {}
            }
        }
        return result;
    }

    /**
     * Send ABORT "opcode" to server and check its "success" response.
     *
     * @throws  Exception     if an error occurred.
     */
    protected final void sendAbort() throws Exception {
        // Check session state.
        if (!isConnected()) {
            throw new Exception("OBEX session closed.");
        }
        // 255 is ABORT, and it carries the Connection ID.
        initRequest(255, true);
        sendRequest();
        receiveResponse();
        parseResponse();
        checkSuccess();
    }

    /**
     * Parse active packet readen by reader object.
     *
     * @throws  Exception  if an error occurred.
     */
    protected final void parseResponse() throws Exception {
        try {
            // After this, getOpcode() holds the response code and the reader sits at the first
            // header.
            reader.parsePacketHeader();
        } catch (Exception e) {
            throw new Exception("Can't parse \"response\" packet.\n\nReason:\n" + e.getMessage());
        }
    }

    /**
     * Send content of active packet wrote by writer object to server.
     *
     * @throws  Exception  if an error occurred.
     */
    protected final void sendRequest() throws Exception {
        try {
            writer.writeTo(output);
        } catch (Exception e) {
            throw new Exception("Can't send \"request\" packet to server.\n\nReason:\n" + e.getMessage());
        }
    }

    /**
     * Receive a new packet from server into reader object.
     *
     * @throws  Exception  if an error occurred.
     */
    protected final void receiveResponse() throws Exception {
        try {
            reader.readPacket(input);
        } catch (Exception e) {
            throw new Exception("Can't receive \"response\" packet from server.\n\nReason:\n" + e.getMessage());
        }
    }

    /**
     * Extract next BODY/END-OF-BODY header from active packet.
     * If there isn't a body header in the packet, null is returned.
     *
     * @return  A byte array containing the body or null if there isn't one.
     *
     * @throws  Exception  if an error occurred.
     */
    protected final byte[] readBodyChunk() throws Exception {
        ObexHeader hdr;
        try {
            do {
                // Headers before the first body are consumed, and null is returned once the packet
                // runs out.
                if (reader.hasMoreHeaders()) {
                    hdr = reader.readHeader();
                    if (hdr.getId() == 72
                     || hdr.getId() == 73) {
                        return hdr.readBytes();
                     }
                } else {
                    return null;
                }
            } while (true);
        } catch (Exception e) {
            throw new Exception("Can't read body header from \"response\" packet.\n\nReason:\n" + e.getMessage());
        }
    }

    /**
     * Check active packet readen by reader object verifying if its opcode
     * is "success".
     *
     * @throws  Exception  if an error occurred.
     */
    protected final void checkSuccess() throws Exception {
        // 160 is SUCCESS.
        if (reader.getOpcode() != 160) {
            throw new Exception("Negative \"response\" code from server: " +
                                ResponseCodes.describe(reader.getOpcode()));
        }
    }

    /**
     * Check active packet readen by reader object verifying if its opcode
     * is "continue" or "success". When this verification is ok, this means that
     * current OBEX operation can continue.
     *
     * @throws  Exception  if an error occurred.
     */
    protected final void checkContinue() throws Exception {
        // Only 144 CONTINUE and 160 SUCCESS are accepted; any other code, CREATED included, is an
        // error.
        if (reader.getOpcode() != 160
         && reader.getOpcode() != 144) {
            throw new Exception("Negative \"response\" code from server: " +
                                ResponseCodes.describe(reader.getOpcode()));
        }
    }
}
