/*
 * Runs a fingerprint authentication session backed by an Android Keystore AES key and reports the
 * result through a FingerprintCallback. start first checks that the sensor exists and has enrolled
 * fingerprints. It then calls createKey, which sets the keyStore field, and only after that
 * initCipher, which reads that field. The ready cipher is wrapped in a CryptoObject and handed to
 * the inner FingerprintAuthCallback. The inner callback reads the outer callback field to forward
 * success and failure. cancel stops listening through the CancellationSignal and marks the session
 * cancelled, so the error that cancellation raises is not reported.
 */
package com.lanlera.easyapplocker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper {
    private Context context;
    /**
     * Null until start reaches the listening step, which is why cancel checks it before use.
     */
    FingerprintAuthCallback authCallback;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    private FingerprintManager.CryptoObject cryptoObject;
    private KeyStore keyStore;
    private Cipher cipher;
    /**
     * One fixed alias: each start generates the key under it again, and initCipher reads it back
     * by the same name.
     */
    private final static String keyAlias = "eal_unlock_key";
    private KeyGenerator keyGenerator;
    private FingerprintCallback callback;

    public FingerprintHelper(Context context) {
        this.context = context;
        // The result can be null where the fingerprint service is absent, so both readiness checks
        // test for null first.
        fingerprintManager = context.getSystemService(FingerprintManager.class);
    }

    /**
     * Does nothing when start never got as far as listening, for example when no fingerprint is
     * enrolled or the key was invalidated.
     */
    public void cancel() {
        if (authCallback != null) {
            authCallback.stopListening();
        }
    }

    /**
     * Returns true once the cipher is set up to encrypt with the stored key. It returns false only
     * for KeyPermanentlyInvalidatedException, which the platform raises for an
     * authentication-bound key after the lock screen or enrolled fingerprints change. Every other
     * failure is rethrown as a RuntimeException, which start catches and prints.
     */
    public boolean initCipher() {
        try {
            // The transformation must match the CBC block mode and PKCS7 padding that createKey
            // sets on the key, or cipher.init would reject the key.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            // An AndroidKeyStore instance must be loaded, with a null parameter, before any key
            // can be read from it.
            keyStore.load(null);
            // Keystore entries here carry no password, hence the null.
            SecretKey key = (SecretKey) keyStore.getKey(keyAlias, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException
                | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }


    /**
     * Must run before initCipher, because it assigns the keyStore that initCipher loads. Every
     * checked failure becomes a RuntimeException.
     */
    protected void createKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
        keyStore.load(null);
        // Requiring user authentication binds the key to the fingerprint check. The cipher is
        // therefore only usable through the authenticated CryptoObject.
        keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());

            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * The callback is stored before the readiness check. On a device that is not ready, or when
     * setup fails or the key is invalidated, the method returns without calling back at all.
     */
    public void start(FingerprintCallback callback) {
        this.callback = callback;
        keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        if (!isFingerprintReady()) {
            return;
        }
        try {
            createKey();
            // A false result means a new fingerprint or lock change invalidated the key; no
            // session is started in that case.
            if (initCipher()) {
                cryptoObject = new FingerprintManager.CryptoObject(cipher);
                authCallback = new FingerprintAuthCallback(context);
                authCallback.startListening(fingerprintManager, cryptoObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both hardware and at least one enrolled fingerprint. isHardwarePresent below checks
     * only the hardware.
     */
    public boolean isFingerprintReady() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    public boolean isHardwarePresent() {
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    interface FingerprintCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Non-static, so it can forward results through the enclosing helper's callback field.
     */
    class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
        private Context context;
        private CancellationSignal cancellationSignal;
        /**
         * Tells a cancellation made by stopListening apart from a real error.
         */
        private boolean cancelled = false;

        public FingerprintAuthCallback(Context context) {
            this.context = context;
        }

        private void notifyFailure(CharSequence errorMessage) {
            if (callback != null) {
                callback.onFailure();
            }
        }

        /**
         * Each session gets a fresh CancellationSignal and a reset flag. Without the fingerprint
         * permission it returns before authenticate, so no result is ever delivered.
         */
        public void startListening(FingerprintManager fingerprintManager,
                                   FingerprintManager.CryptoObject cryptoObject) {
            cancellationSignal = new CancellationSignal();
            cancelled = false;
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Flags are 0, and a null handler means results arrive on the main thread's looper.
            fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }

        /**
         * The flag is set before cancel(), so the onAuthenticationError raised by the cancellation
         * already sees it and stays silent. Because the signal is cleared afterwards, a second
         * call does nothing.
         */
        public void stopListening() {
            if (cancellationSignal != null) {
                cancelled = true;
                try {
                    cancellationSignal.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cancellationSignal = null;
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId,
                                          CharSequence errString) {
            // Errors caused by our own cancel() are not reported
            if (!cancelled) {
                notifyFailure(errString);
            }
        }

        @Override
        public void onAuthenticationSucceeded(
                FingerprintManager.AuthenticationResult result) {
            if (callback != null) {
                callback.onSuccess();
            }
        }

        @Override
        public void onAuthenticationFailed() {
            // A finger that does not match is reported as failure, and the sensor keeps listening,
            // so onFailure can fire several times per session.
            notifyFailure("onAuthenticationFailed");
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId,
                                         CharSequence helpString) {
            // Help messages, such as a partial or dirty read, are also reported through onFailure.
            notifyFailure(helpString);
        }
    }

}
