/*
 * Encrypts data in place with AES in counter mode under a password-derived key and a fresh random
 * salt. The resulting ciphertext is fed to an HMAC-SHA1 whose first ten bytes are the
 * authentication code. initEncryption must run first; it makes the salt and the two-byte verifier
 * available, and getAuthCode finalizes the MAC over all bytes encrypted so far.
 */
package it.medieval.zip.aes;

import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.security.SecureRandom;
import java.util.Random;

public final class AesEncryptor extends AesCipherBase {

    private final Random random = new SecureRandom();

    public AesEncryptor(final int keybits) {
        super(keybits);
    }
    
    private final void generateSalt() {
        // The salt is half the key length in bytes: 16 bytes for 256-bit keys, 8 for 128-bit keys.
        salt = new byte[(keyBits >>> 4)];
        random.nextBytes(salt);
    }

    public final void initEncryption(final String pwd) {
        generateSalt();
        
        byte[] pwdbytes = pwd.getBytes();
        PBEParametersGenerator pbkdf2 = new PKCS5S2ParametersGenerator();
        
        // Generate keys.
        pbkdf2.init(pwdbytes, salt, 1000);
        // Same split as in decryption: for 128 key bits PBKDF2 yields 272 bits, or 34 bytes,
        // giving cipher key 0..15, MAC key 16..31 and verifier 32..33.
        keyParams = pbkdf2.generateDerivedParameters((keyBits << 1) + 16);
        final byte[] keybytes = ((KeyParameter)keyParams).getKey();
        cipherKey = new byte[keyBytes];
        System.arraycopy(keybytes, 0, cipherKey, 0, keyBytes);
        macKey = new byte[keyBytes];
        System.arraycopy(keybytes, keyBytes, macKey, 0, keyBytes);
        passwordCheck = new byte[2];
        System.arraycopy(keybytes, keyBytes << 1, passwordCheck, 0, 2);
        
        // Generate the encryption/decryption key.
        pbkdf2.init(pwdbytes, salt, 1000);
        // Rederives only the first keyBits bits, which match cipherKey, as the AES key for the
        // counter-mode blocks.
        keyParams = pbkdf2.generateDerivedParameters(keyBits);
        
        // Initialize the ciphers.
        mac = new HMac(new SHA1Digest());
        mac.init(new KeyParameter(macKey));
            
        cipher = new SICBlockCipher(new AESEngine());
        blockSize = cipher.getBlockSize();
        resetCounter();
    }
    
    public final void encrypt(final byte[] buf, final int size) {
        int offset = 0, len = 0, bytes = size;
        
        while(bytes > 0) {
            ParametersWithIV iv = new ParametersWithIV(keyParams, nextCounterBlock());
            len = (bytes >= blockSize ? blockSize : bytes);

            // A fresh init per block with the next counter as IV keeps the stream aligned with
            // decrypt, which counts blocks the same way.
            cipher.init(true, iv);
            cipher.processBlock(buf, offset, buf, offset);
            // Updated after processBlock, so the MAC covers the ciphertext, as the decryptor's
            // does.
            mac.update(buf, offset, len);
            
            offset += len;
            bytes -= len;
        }
    }

    /**
     * Returns the field itself rather than a copy; it is null until initEncryption runs.
     */
    public final byte[] getSalt() {
        return salt;
    }

    public final byte[] getPasswordCheck() {
        return passwordCheck;
    }

    public final byte[] getAuthCode() {
        byte[] fullmac = new byte[mac.getMacSize()];
        mac.doFinal(fullmac, 0);
        
        final byte[] authcode = new byte[10];
        System.arraycopy(fullmac, 0, authcode, 0, 10);
        return authcode;
    }
    
}
