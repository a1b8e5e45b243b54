package it.medieval.zip.aes;

import a.a.a.g_2;

import java.security.SecureRandom;
import java.util.Random;

public final class AesEncryptor extends AesCipherBase {

    private final Random random = new SecureRandom();

    public AesEncryptor(final int keybits) {
        super(keybits);
    }
    
    /**
     * Salt length is keyBits / 16 bytes, so 16 for 256-bit and 8 for 128-bit keys. A fresh salt is
     * drawn on every initEncryption.
     */
    private final void generateSalt() {
        salt = new byte[(keyBits >>> 4)];
        random.nextBytes(salt);
    }

    public final void initEncryption(final String pwd) {
        generateSalt();
        
        byte[] pwdbytes = pwd.getBytes();
        g_2 pbkdf2 = new a.a.a.c.a_2();
        
        // Generate keys.
        pbkdf2.a(pwdbytes, salt, 1000);
        // The length is 2 * keyBits + 16 bits. For 256 that is 66 bytes: cipher key, MAC key, then
        // two password check bytes.
        keyParams = pbkdf2.a((keyBits << 1) + 16);
        final byte[] keybytes = ((a.a.a.f.a_2)keyParams).a();
        cipherKey = new byte[keyBytes];
        System.arraycopy(keybytes, 0, cipherKey, 0, keyBytes);
        macKey = new byte[keyBytes];
        System.arraycopy(keybytes, keyBytes, macKey, 0, keyBytes);
        passwordCheck = new byte[2];
        System.arraycopy(keybytes, keyBytes << 1, passwordCheck, 0, 2);
        
        // Generate the encryption/decryption key.
        pbkdf2.a(pwdbytes, salt, 1000);
        keyParams = pbkdf2.a(keyBits);
        
        // Initialize the ciphers.
        mac = new a.a.a.d.a_2(new a.a.a.a.b());
        mac.a(new a.a.a.f.a_2(macKey));
            
        cipher = new a.a.a.e.a_2(new a.a.a.b.a_2());
        blockSize = cipher.a();
        resetCounter();
    }
    
    public final void encrypt(final byte[] buf, final int size) {
        int offset = 0, len = 0, bytes = size;
        
        while(bytes > 0) {
            a.a.a.f.b iv = new a.a.a.f.b(keyParams, nextCounterBlock());
            len = (bytes >= blockSize ? blockSize : bytes);

            // Encrypt first, then MAC the ciphertext. The decryptor MACs before decrypting, so
            // both sides see identical bytes.
            cipher.a(true, iv);
            cipher.a(buf, offset, buf, offset);
            mac.a(buf, offset, len);
            
            offset += len;
            bytes -= len;
        }
    }

    /**
     * Returns the live array, which is null until initEncryption runs.
     */
    public final byte[] getSalt() {
        return salt;
    }

    /**
     * These two bytes are what AesDecryptor.initDecryption compares against to reject a wrong
     * password.
     */
    public final byte[] getPasswordCheck() {
        return passwordCheck;
    }

    /**
     * Returns the first 10 bytes of the MAC over all ciphertext produced so far.
     */
    public final byte[] getAuthCode() {
        byte[] fullmac = new byte[mac.a()];
        mac.a(fullmac, 0);
        
        final byte[] authcode = new byte[10];
        System.arraycopy(fullmac, 0, authcode, 0, 10);
        return authcode;
    }
    
}
