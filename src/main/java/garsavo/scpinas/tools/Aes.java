/*
 * decryptText and decryptFile log any failure and return null, while encryptFile passes its
 * exceptions to the caller. Both file methods read the whole source into memory, run it through
 * one doFinal, and only then open the destination. Each call builds a new Cipher from the same key
 * and IV strings.
 */
package garsavo.scpinas.tools;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with one fixed 16-byte key and IV: QR codes carry Base64 text, backup
 * files carry the raw cipher bytes.
 */
public class Aes {

    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    public static final String KEY = "k7Qp2Xv9Lm4Rt8Wz";
    public static final String IV = "Hs3Nd6Jf1Bc5Gy0U";

    /**
     * A fresh Cipher per call, so no cipher state carries over between calls.
     */
    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode,
                new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }

    /**
     * Base64 cipher text in, UTF-8 plain text out; null when it cannot be decrypted.
     */
    public static String decryptText(String cipherText) {
        if (cipherText == null) return null;
        try {
            // Trimming removes whitespace around the scanned text. Malformed Base64 throws
            // IllegalArgumentException, which the catch below turns into null.
            byte[] data = Base64.decode(cipherText.trim(), Base64.DEFAULT);
            // A wrong key or damaged data usually fails the padding check and throws, which also
            // ends in null.
            byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(data);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("Aes", "decryptText: " + e.getMessage());
            return null;
        }
    }

    /**
     * Unlike decryptFile, this lets read, cipher and write errors reach the caller.
     */
    public static void encryptFile(String srcPath, String destPath) throws IOException, GeneralSecurityException {
        transform(Cipher.ENCRYPT_MODE, srcPath, destPath);
    }

    /**
     * Returns the decrypted file, or null on any failure.
     */
    public static File decryptFile(String srcPath, String destPath) {
        try {
            transform(Cipher.DECRYPT_MODE, srcPath, destPath);
            return new File(destPath);
        } catch (Exception e) {
            Log.e("Aes", "decryptFile: " + e.getMessage());
            // If reading or decryption failed, the destination was never opened, so this removes
            // any older file at that path. If writing failed, it removes the partial output.
            if (destPath != null) new File(destPath).delete();
            return null;
        }
    }

    private static void transform(int mode, String srcPath, String destPath) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(srcPath);
        try {
            byte[] buffer = new byte[8192];
            int length;
            // read returns -1 at end of file, which ends the loop.
            while ((length = in.read(buffer)) > 0) {
                bos.write(buffer, 0, length);
            }
        } finally {
            in.close();
        }
        byte[] result = cipher(mode).doFinal(bos.toByteArray());
        OutputStream out = new FileOutputStream(destPath);
        try {
            out.write(result);
        } finally {
            out.close();
        }
    }
}
