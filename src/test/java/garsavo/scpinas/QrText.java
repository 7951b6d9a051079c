package garsavo.scpinas;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import garsavo.scpinas.tools.Aes;

/** Builds a profile QR text as the organisation issues them: Base64 of the AES-encrypted profile JSON. */
final class QrText {

    static String encrypt(String json) throws Exception {
        Cipher cipher = Cipher.getInstance(Aes.TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(Aes.KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Aes.IV.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** The keys Person.initFromEncryptedQrCode requires, plus whatever extra JSON members are given. */
    static String profile(int profileID, String firstname, String lastname, String extra) throws Exception {
        return encrypt("{\"profile_id\":" + profileID + ",\"registerdate\":\"2023-01-15\",\"firstname\":\"" + firstname
                + "\",\"lastname\":\"" + lastname + "\",\"sex\":\"F\",\"updated_on\":\"2023-02-01 08:00:00\"" + extra + "}");
    }
}
