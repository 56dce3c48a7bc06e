/* Stand-in for androidx.security.crypto's MasterKeys (the Android keystore is a device, not
   rebuilt here): only names the master key; the keys that encrypt live with EncryptedFile. */
package androidx.security.crypto;

public class MasterKeys {
    public static final String AES256_GCM_SPEC = "AES256_GCM_SPEC";

    private static final String MASTER_KEY_ALIAS = "_androidx_security_master_key_";

    private MasterKeys() {
    }

    /* Returns the master key's alias. */
    public static String getOrCreate(String spec) {
        return MASTER_KEY_ALIAS;
    }
}
