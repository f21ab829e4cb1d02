// Stand-in for Android's "AndroidKeyStore" JCA provider, which the host (Robolectric) lacks. It
// holds only what the app's code asks of it (AppPreferences): a KeyStore that loads with no
// stream and answers getKey/getEntry/containsAlias/deleteEntry/aliases, a KeyGenerator for AES
// initialised with a KeyGenParameterSpec (alias and key size read through its getters), and a
// SecretKeyFactory for AES whose getKeySpec(key, KeyInfo.class) describes a stored key.
// Keys live in memory for the life of the class loader (one Robolectric sandbox) and are plain
// SecretKeySpec AES keys, so the host's ordinary JCE Cipher does the AES/GCM work; unlike a device
// key the material is readable and nothing is inside secure hardware (KeyInfo says so).
//
// Registered by tests and by the start with AndroidKeyStoreProvider.install(); never by the app.
package stubs.host;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** One generated key and the authorizations its spec asked for. */
    private static final class Entry {
        final StoredKey key;
        final Date created;
        final int purposes;
        final String[] blockModes;
        final String[] encryptionPaddings;
        final String[] signaturePaddings;
        final String[] digests;
        final boolean userAuthRequired;
        final int userAuthValiditySeconds;
        final int userAuthType;
        final boolean userAuthValidWhileOnBody;
        final boolean unlockedDeviceRequired;
        final boolean userPresenceRequired;
        final boolean invalidatedByBiometricEnrollment;
        final boolean userConfirmationRequired;
        final int maxUsageCount;

        /**
         * Each authorization is only copied for KeyInfo. The key is a plain SecretKeySpec used by
         * host JCE ciphers, so none of them is enforced. For instance, encrypting with a
         * caller-supplied IV works here, while Android refuses it for a key that requires
         * randomized encryption, as keys do by default.
         */
        Entry(StoredKey key, KeyGenParameterSpec spec) {
            this.key = key;
            this.created = new Date();
            this.purposes = spec.getPurposes();
            this.blockModes = spec.getBlockModes();
            this.encryptionPaddings = spec.getEncryptionPaddings();
            this.signaturePaddings = spec.getSignaturePaddings();
            this.digests = spec.isDigestsSpecified() ? spec.getDigests() : new String[0];
            this.userAuthRequired = spec.isUserAuthenticationRequired();
            this.userAuthValiditySeconds = spec.getUserAuthenticationValidityDurationSeconds();
            this.userAuthType = spec.getUserAuthenticationType();
            this.userAuthValidWhileOnBody = spec.isUserAuthenticationValidWhileOnBody();
            this.unlockedDeviceRequired = spec.isUnlockedDeviceRequired();
            this.userPresenceRequired = spec.isUserPresenceRequired();
            this.invalidatedByBiometricEnrollment = spec.isInvalidatedByBiometricEnrollment();
            this.userConfirmationRequired = spec.isUserConfirmationRequired();
            this.maxUsageCount = spec.getMaxUsageCount();
        }
    }

    /** An ordinary AES SecretKeySpec that remembers the alias it is stored under. */
    static final class StoredKey extends SecretKeySpec {
        private static final long serialVersionUID = 1L;
        final String alias;
        final int sizeBits;

        StoredKey(byte[] material, String alias) {
            super(material, KeyProperties.KEY_ALGORITHM_AES);
            this.alias = alias;
            this.sizeBits = material.length * 8;
        }
    }

    private static final Map<String, Entry> KEYS = new LinkedHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android Keystore (in-memory AES keys, host JCE ciphers)");
        putService(new Service(this, "KeyStore", NAME, KeyStoreImpl.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new KeyStoreImpl();
            }
        });
        putService(new Service(this, "KeyGenerator", KeyProperties.KEY_ALGORITHM_AES,
                AesKeyGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new AesKeyGenerator();
            }
        });
        putService(new Service(this, "SecretKeyFactory", KeyProperties.KEY_ALGORITHM_AES,
                AesKeyFactory.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new AesKeyFactory();
            }
        });
    }

    /**
     * Adds the provider to java.security.Security unless this class's provider is already there.
     * A provider of the same name left by an earlier Robolectric sandbox (another class loader)
     * is replaced, so its android classes never meet this sandbox's.
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing != null && existing.getClass() == AndroidKeyStoreProvider.class) return;
        if (existing != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The aliases currently held, for tests. */
    public static java.util.List<String> aliases() {
        synchronized (KEYS) {
            return new ArrayList<>(KEYS.keySet());
        }
    }

    private static Entry entry(String alias) {
        synchronized (KEYS) {
            return alias == null ? null : KEYS.get(alias);
        }
    }

    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
            if (password != null) throw new IllegalArgumentException("password not supported");
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            if (param != null) throw new IllegalArgumentException("LoadStoreParameter not supported");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = entry(alias);
            return e == null ? null : e.key;
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            Entry e = entry(alias);
            return e == null ? null : new KeyStore.SecretKeyEntry(e.key);
        }

        @Override
        public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
            return entry(alias) != null && entryClass == KeyStore.SecretKeyEntry.class;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = entry(alias);
            return e == null ? null : new Date(e.created.getTime());
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            // setEntry is not overridden, so the KeyStoreSpi default handles it and no secret key
            // can be imported. Android's keystore, by contrast, imports one given with a
            // KeyProtection.
            throw new KeyStoreException("Importing keys is not part of this stand-in; use KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Operation not supported because key encoding is unknown");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Android's keystore stores trusted certificate entries; this one holds none.
            throw new KeyStoreException("Certificate entries are not part of this stand-in");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (KEYS) {
                KEYS.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entry(alias) != null;
        }

        @Override
        public int engineSize() {
            synchronized (KEYS) {
                return KEYS.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entry(alias) != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }
    }

    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException(
                    "Cannot initialize without a " + KeyGenParameterSpec.class.getName() + " parameter");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException(
                    "Cannot initialize without a " + KeyGenParameterSpec.class.getName() + " parameter");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Unsupported params class: "
                        + (params == null ? "null" : params.getClass().getName())
                        + ". Supported: " + KeyGenParameterSpec.class.getName());
            }
            KeyGenParameterSpec s = (KeyGenParameterSpec) params;
            if (s.getKeystoreAlias() == null || s.getKeystoreAlias().isEmpty()) {
                throw new InvalidAlgorithmParameterException("Keystore alias must be set");
            }
            int size = s.getKeySize();
            if (size != -1 && size != 128 && size != 192 && size != 256) {
                throw new InvalidAlgorithmParameterException(
                        "Unsupported key size: " + size + ". Supported: 128, 192, 256.");
            }
            int purposes = s.getPurposes();
            if ((purposes & (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)) == 0) {
                throw new InvalidAlgorithmParameterException("AES keys need PURPOSE_ENCRYPT or PURPOSE_DECRYPT");
            }
            // Nothing checks the device before accepting a spec that requires user authentication.
            // Android refuses to generate such a key when no secure lock screen is set.
            this.spec = s;
            this.random = random != null ? random : new SecureRandom();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            int size = spec.getKeySize() == -1 ? 128 : spec.getKeySize();
            byte[] material = new byte[size / 8];
            random.nextBytes(material);
            String alias = spec.getKeystoreAlias();
            StoredKey key = new StoredKey(material, alias);
            synchronized (KEYS) {
                KEYS.put(alias, new Entry(key, spec)); // like the device: a new key replaces the old
            }
            return key;
        }
    }

    public static final class AesKeyFactory extends SecretKeyFactorySpi {
        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException(
                    "To generate secret key in Android Keystore, use KeyGenerator initialized with "
                            + KeyGenParameterSpec.class.getName());
        }

        @Override
        @SuppressWarnings("rawtypes")
        protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
            if (keySpecClass == null) throw new InvalidKeySpecException("keySpecClass == null");
            if (!(key instanceof StoredKey)) {
                throw new InvalidKeySpecException("Only Android Keystore keys are supported: "
                        + (key == null ? "null" : key.getClass().getName()));
            }
            if (!KeyInfo.class.equals(keySpecClass)) {
                throw new InvalidKeySpecException("Unsupported key spec: " + keySpecClass.getName());
            }
            StoredKey k = (StoredKey) key;
            Entry e = entry(k.alias);
            if (e == null || e.key != k) throw new InvalidKeySpecException("Key no longer in the keystore: " + k.alias);
            // Validity dates are always null, and the remaining-use count is the spec's maximum,
            // since uses are not counted. Android's KeyInfo reports the spec's validity dates and
            // lowers the remaining count as a limited key is used.
            return new KeyInfo(
                    k.alias,
                    false,                                  // insideSecureHardware
                    KeyProperties.ORIGIN_GENERATED,
                    k.sizeBits,
                    null, null, null,                       // validity start, origination end, consumption end
                    e.purposes,
                    e.encryptionPaddings,
                    e.signaturePaddings,
                    e.digests,
                    e.blockModes,
                    e.userAuthRequired,
                    e.userAuthValiditySeconds,
                    e.userAuthType,
                    false,                                  // auth enforced by secure hardware
                    e.userAuthValidWhileOnBody,
                    e.unlockedDeviceRequired,
                    e.userPresenceRequired,
                    e.invalidatedByBiometricEnrollment,
                    e.userConfirmationRequired,
                    KeyProperties.SECURITY_LEVEL_SOFTWARE,
                    e.maxUsageCount);                       // remaining uses (unrestricted: -1)
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            if (key instanceof StoredKey) return key;
            throw new InvalidKeyException("To import a secret key into Android Keystore, use KeyStore.setEntry");
        }
    }
}
