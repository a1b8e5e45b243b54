/*
 * Checks a password against a stored two-byte verifier, then decrypts data in place with AES in
 * counter mode. The ciphertext is fed to an HMAC-SHA1 whose first ten bytes form the
 * authentication code. initDecryption must succeed before decrypt, and getAuthCode finalizes the
 * MAC over every byte passed to decrypt so far.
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
import it.medieval.fs.error.FileReadException;

import java.util.Arrays;

public final class AesDecryptor extends AesCipherBase {

    public AesDecryptor(final int keybits) {
        super(keybits);
    }

    public final void initDecryption(final String pwd, final byte[] salt, final byte[] saltCheck) throws FileReadException {
        this.salt = salt;
        
        // getBytes uses the platform's default charset, so the password must encode exactly as it
        // did when the data was encrypted.
        byte[] pwdbytes = pwd.getBytes();
        PBEParametersGenerator pbkdf2 = new PKCS5S2ParametersGenerator();
        
        // Generate keys.
        pbkdf2.init(pwdbytes, salt, 1000);
        // Asks PBKDF2 (1000 rounds) for two keys plus 16 bits: for 256 key bits that is 528 bits,
        // or 66 bytes. These are split below into cipher key 0..31, MAC key 32..63 and verifier
        // 64..65.
        keyParams = pbkdf2.generateDerivedParameters((keyBits << 1) + 16);
        final byte[] keybytes = ((KeyParameter)keyParams).getKey();
        cipherKey = new byte[keyBytes];
        System.arraycopy(keybytes, 0, cipherKey, 0, keyBytes);
        macKey = new byte[keyBytes];
        System.arraycopy(keybytes, keyBytes, macKey, 0, keyBytes);
        passwordCheck = new byte[2];
        System.arraycopy(keybytes, keyBytes << 1, passwordCheck, 0, 2);
        
        // Test if given password is correct.
        if(!Arrays.equals(passwordCheck, saltCheck))
            throw new FileReadException("ZipReader->initAESDecryption) Given password is not valid!");
        
        // Generate the encryption/decryption key.
        pbkdf2.init(pwdbytes, salt, 1000);
        // The same password, salt and count give the same PBKDF2 prefix, so these keyBits bits
        // equal cipherKey; they become the AES key for every block.
        keyParams = pbkdf2.generateDerivedParameters(keyBits);
        
        // Initialize the ciphers.
        mac = new HMac(new SHA1Digest());
        mac.init(new KeyParameter(macKey));
            
        cipher = new SICBlockCipher(new AESEngine());
        blockSize = cipher.getBlockSize();
        resetCounter();
    }
    
    public final void decrypt(final byte[] buf, final int size) {
        int offset = 0, len = 0, bytes = size;
        
        while(bytes > 0) {
            // Each block re-initialises the cipher with the next counter as IV, so block n uses
            // counter value n, starting at 1 after resetCounter.
            ParametersWithIV iv = new ParametersWithIV(keyParams, nextCounterBlock());
            len = (bytes >= blockSize ? blockSize : bytes);

            cipher.init(false, iv);
            // The MAC is updated before processBlock overwrites the buffer, so it covers the
            // ciphertext, as in the encryptor.
            mac.update(buf, offset, len);
            cipher.processBlock(buf, offset, buf, offset);
            
            offset += len;
            bytes -= len;
        }
    }
    
    public final byte[] getAuthCode() {
        byte[] fullmac = new byte[mac.getMacSize()];
        mac.doFinal(fullmac, 0);
        
        final byte[] authcode = new byte[10];
        System.arraycopy(fullmac, 0, authcode, 0, 10);
        return authcode;
    }
    
}
