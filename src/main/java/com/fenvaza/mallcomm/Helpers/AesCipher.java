/*
 * Encrypts and decrypts strings with AES in CBC mode, under a key derived from a password by
 * PBKDF2 with SHA-256. The IV, salt and ciphertext are packed into one dash-joined Base64 string.
 * The constructor draws a random 16-byte IV and a 32-byte salt. encrypt draws a fresh IV on each
 * call but keeps the salt, so the derived key is computed once and cached until randomSalt clears
 * it. decrypt ignores the instance's IV, salt and key and rebuilds all three from its input, so an
 * instance built from the same password can read another instance's output.
 */
package com.fenvaza.mallcomm.Helpers;

import android.util.Base64;

import com.fenvaza.mallcomm.PerfTrace;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.PBEParametersGenerator;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.util.encoders.Hex;

public class AesCipher {
    /**
     * Current IV, replaced by resetIv before every encryption.
     */
    byte[] iv;
    byte[] salt;
    /**
     * Key derived for the current salt; null means encrypt must derive it again.
     */
    byte[] key;

    SecureRandom random = new SecureRandom();
    /**
     * PBKDF2 iteration count. Encrypt and decrypt both use it, so changing it makes earlier output
     * decrypt under a different key.
     */
    int iterations = 10000;

    char[] password;

    public AesCipher(String password){
        this.password = password.toCharArray();
        resetIv();
        resetSalt();
    }

    // Derives a 256-bit key from the password and the given salt.
    private byte[] deriveKey(byte[] salt){

        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(
                new SHA256Digest());

        // The char array is encoded as UTF-8 bytes, so the same password and salt always give the
        // same key.
        gen.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password), salt, iterations);

        // 256 is a length in bits, so the key is 32 bytes and the cipher runs as AES-256.
        KeyParameter key = (KeyParameter) gen
                .generateDerivedParameters(256);

        return key.getKey();

    }

    public String decrypt(String value) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        PerfTrace trace = new PerfTrace("encrypt", "Key Gen");

        // value format: base64(iv)-base64(salt)-base64(ciphertext)
        String[] parts = value.split("-");

        // parts[0] to parts[2] must all exist, so an input with fewer than two dashes throws
        // ArrayIndexOutOfBoundsException. Standard Base64 never produces '-', so splitting on it
        // cannot cut inside a field.
        byte[] ivLoaded = Base64.decode(parts[0].getBytes("UTF-8"), Base64.NO_WRAP);

        byte[] saltLoaded = Base64.decode(parts[1].getBytes("UTF-8"), Base64.NO_WRAP);

        byte[] val = Base64.decode(parts[2].getBytes("UTF-8"), Base64.NO_WRAP);

        // Key derivation runs on every decrypt, costing the full iteration count each time,
        // because the salt comes from the input.
        byte[] keyLoaded = deriveKey(saltLoaded);

        trace.addSplit("decrypt");

        SecretKey key = new SecretKeySpec(keyLoaded, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivLoaded);
        Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        dcipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

        // Decrypt
        byte[] decValue = dcipher.doFinal(val);

        value =  new String(decValue, "UTF-8");

        trace.dumpToLog();

        return value;
    }

    public String encrypt(String value) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // A new IV per call means encrypting the same text twice gives different output.
        resetIv();

        PerfTrace trace = new PerfTrace("encrypt", "Key Gen");

        // Derived lazily once per salt; randomSalt sets key to null so the next call derives it
        // again here.
        if(key == null){
            key = deriveKey(salt);
        }

        SecretKey secretKey = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        ecipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

        trace.addSplit("encrypt");

        byte[] encValue = ecipher.doFinal(value.getBytes("UTF-8"));

        Hex.toHexString(key);

        // Builds exactly the layout decrypt splits: IV, salt and ciphertext, each Base64 without
        // line breaks, joined by '-'.
        value = Base64.encodeToString(iv, Base64.NO_WRAP) + '-'
                + Base64.encodeToString(salt, Base64.NO_WRAP) + '-'
                + Base64.encodeToString(encValue, Base64.NO_WRAP);

        trace.dumpToLog();

        return value;
    }

    public AesCipher resetIv(){
        // 16 bytes is the AES block size, which CBC needs as the IV length.
        randomIv(16);
        return this;
    }

    public AesCipher randomIv(int length) {
        iv =  new byte[length];
        random.nextBytes(iv);
        return this;
    }


    public AesCipher resetSalt(){
        randomSalt(32);
        return this;
    }

    public AesCipher randomSalt(int length) {
        salt =  new byte[length];
        random.nextBytes(salt);
        // The cached key belongs to the old salt, so it is dropped here.
        key = null;
        return this;
    }
}
