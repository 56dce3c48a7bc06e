/* Stand-in for androidx.security.crypto's EncryptedFile (the Android keystore is a device, not
   rebuilt here): the file holds a random 12-byte IV followed by the AES/GCM/NoPadding ciphertext.
   Each keyset alias has its own random 256-bit AES key, kept Base64 in the app's private
   SharedPreferences "__androidx_security_crypto_encrypted_file_pref__" under the keyset alias. */
package androidx.security.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals a file with AES/GCM under a key per keyset alias, buffering writes in memory until close
 * and decrypting the whole file on open. Unlike the library, whose Builder uses the master key
 * alias and scheme to protect its keyset through the Android keystore, this stub ignores both
 * arguments. It keeps the AES key itself, Base64 only, in shared preferences.
 */
public class EncryptedFile {
    private static final String PREFS_NAME = "__androidx_security_crypto_encrypted_file_pref__";
    private static final String DEFAULT_KEYSET_ALIAS = "__androidx_security_crypto_encrypted_file_keyset__";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    public enum FileEncryptionScheme {
        AES256_GCM_HKDF_4KB
    }

    private final File file;
    private final Context context;
    private final String keysetAlias;

    private EncryptedFile(File file, Context context, String keysetAlias) {
        this.file = file;
        this.context = context;
        this.keysetAlias = keysetAlias;
    }

    /* Throws IOException when the file already exists. The bytes are encrypted and written on
       close(). */
    public OutputStream openFileOutput() throws GeneralSecurityException, IOException {
        if (file.exists()) {
            throw new IOException("File already exists: " + file.getName());
        }
        return new EncryptingStream(file, keysetKey());
    }

    /* Returns the decrypted bytes; a missing, damaged or altered file fails with IOException. */
    public InputStream openFileInput() throws GeneralSecurityException, IOException {
        SecretKey key = keysetKey();
        byte[] stored = Files.readAllBytes(file.toPath());
        if (stored.length < IV_LENGTH) {
            throw new IOException("Encrypted file is too short: " + file.getName());
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, stored, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
            return new ByteArrayInputStream(plain);
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not decrypt " + file.getName(), e);
        }
    }

    /* The keyset's AES key, created and stored on first use. */
    private SecretKey keysetKey() throws GeneralSecurityException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (EncryptedFile.class) {
            String encoded = prefs.getString(keysetAlias, null);
            if (encoded == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                SecretKey key = generator.generateKey();
                prefs.edit().putString(keysetAlias, Base64.getEncoder().encodeToString(key.getEncoded())).commit();
                return key;
            }
            return new SecretKeySpec(Base64.getDecoder().decode(encoded), "AES");
        }
    }

    private static class EncryptingStream extends ByteArrayOutputStream {
        private final File file;
        private final SecretKey key;

        EncryptingStream(File file, SecretKey key) {
            this.file = file;
            this.key = key;
        }

        @Override
        public void close() throws IOException {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] sealed;
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
                sealed = cipher.doFinal(toByteArray());
            } catch (GeneralSecurityException e) {
                throw new IOException("Could not encrypt " + file.getName(), e);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(iv);
                out.write(sealed);
            }
        }
    }

    public static class Builder {
        private final File file;
        private final Context context;
        private String keysetAlias = DEFAULT_KEYSET_ALIAS;

        public Builder(File file, Context context, String masterKeyAlias, FileEncryptionScheme scheme) {
            this.file = file;
            this.context = context;
        }

        public Builder setKeysetAlias(String keysetAlias) {
            this.keysetAlias = keysetAlias;
            return this;
        }

        public EncryptedFile build() throws GeneralSecurityException, IOException {
            return new EncryptedFile(file, context, keysetAlias);
        }
    }
}
