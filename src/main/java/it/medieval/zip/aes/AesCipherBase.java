/*
 * Shared key material, counter-mode AES cipher and HMAC for the encryptor and decryptor, plus a
 * 16-byte counter that supplies each block's IV.
 */
package it.medieval.zip.aes;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.SICBlockCipher;

class AesCipherBase {
    
    protected byte[] salt;
    protected byte[] cipherKey;
    protected byte[] macKey;
    protected byte[] passwordCheck;
    protected CipherParameters keyParams;
    protected SICBlockCipher cipher;
    protected HMac mac;
    protected int blockSize;
    private byte[] counter;

    public final int keyBits;
    public final int keyBytes;
    
    public AesCipherBase(final int keyBits) {
        this.keyBits = keyBits;
        keyBytes = (keyBits >>> 3);
    }
    
    protected final void resetCounter() {
        // Must run before nextCounterBlock, which would otherwise find a null counter.
        counter = new byte[16];
    }

    // Little-endian increment of the counter block.
    protected final byte[] nextCounterBlock() {
        // Adds one at byte 0 and carries into the next byte only when a byte wraps to zero; after
        // a reset the first call yields 01 00 … 00, and FF 00 … becomes 00 01 ….
        for (int i = 0; ++counter[i] == 0; ++i);
        return counter;
    }
    
}
