package com.github.shadowsocks.http;

import android.util.Base64;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;

public class RSACrypto {

    public static byte[] encrypt(Key publicKey, byte[] data) {
        Cipher cipher = getRsaCipher(publicKey, true);
        int blockSize = cipher.getOutputSize(data.length);
        try {
            // PKCS#1 v1.5 padding takes 11 bytes of every block
            int inputSize = blockSize - 11;
            // Input shorter than one block's capacity, including empty input, is encrypted in a
            // single call. Input of exactly 245 bytes takes the loop and yields one block.
            if (inputSize > data.length) {
                return cipher.doFinal(data);
            }
            // Number of blocks, rounded up. For example, 600 bytes give 600 / 245 = 2, remainder
            // 110, so 3 blocks and 768 output bytes.
            int splitNum = data.length / inputSize + (data.length % inputSize <= 0 ? 0 : 1);
            byte[] outputBytes = new byte[splitNum * blockSize];
            int offset = 0;
            int outputOffset = 0;
            // Each chunk is encrypted on its own into a fixed-size slot, so decrypt can split the
            // output back at block boundaries.
            while (offset < data.length) {
                if (data.length - offset >= inputSize) {
                    cipher.doFinal(data, offset, inputSize, outputBytes, outputOffset);
                } else {
                    cipher.doFinal(data, offset, data.length - offset, outputBytes, outputOffset);
                }
                offset += inputSize;
                outputOffset += blockSize;
            }
            return outputBytes;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] decrypt(Key privateKey, byte[] data) {
        Cipher cipher = getRsaCipher(privateKey, false);
        int blockSize = cipher.getOutputSize(data.length);
        int outputSize = blockSize - 11;
        // Ciphertext must be whole blocks, as produced by encrypt. Any other length gives null.
        if (data.length % blockSize != 0) {
            return null;
        }
        try {
            if (data.length > blockSize) {
                int size = data.length;
                // Sized for a full chunk from every block plus 11 spare bytes. Padded blocks may
                // decrypt to fewer bytes.
                byte[] splitByte = new byte[size / blockSize * outputSize + 11];
                int index = 0;
                int offset = 0;
                while (index < size) {
                    int decryptedSize;
                    if (size - index >= blockSize) {
                        decryptedSize = cipher.doFinal(data, index, blockSize, splitByte, offset);
                    } else {
                        decryptedSize = cipher.doFinal(data, index, size - index, splitByte, offset);
                    }
                    // Advances by the bytes this block actually decrypted to, so the pieces join
                    // with no gaps.
                    offset += decryptedSize;
                    index += blockSize;
                }
                // Trims the unused tail of the buffer.
                return Arrays.copyOf(splitByte, offset);
            } else {
                return cipher.doFinal(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null if the cipher cannot be created or initialised with the key.
     */
    private static Cipher getRsaCipher(Key key, boolean encryptMode) {
        Cipher output = null;
        try {
            output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            if (encryptMode) {
                output.init(Cipher.ENCRYPT_MODE, key);
            } else {
                output.init(Cipher.DECRYPT_MODE, key);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return output;
    }

    public static PrivateKey loadPrivateKeyFromPkcs8(String data) {
        try {
            byte[] keyByte = Base64.decode(data.replace("-----BEGIN PRIVATE KEY-----", "").replace("-----END PRIVATE KEY-----", ""), Base64.NO_WRAP);
            return loadPrivateKeyFromPkcs8(keyByte);
        } catch (Exception e) {
            return null;
        }
    }

    public static PrivateKey loadPrivateKeyFromPkcs8(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            KeySpec keySpec = new PKCS8EncodedKeySpec(data);
            return KeyFactory.getInstance("RSA").generatePrivate(keySpec);
        } catch (Exception e) {
            return null;
        }
    }

    public static PublicKey loadPublicKeyFromPkcs8(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            KeySpec keySpec = new PKCS8EncodedKeySpec(data);
            return KeyFactory.getInstance("RSA").generatePublic(keySpec);
        } catch (Exception e) {
            return null;
        }
    }

    public static PublicKey loadPublicKeyFromX509(String publicKey) {
        try {
            // Strips the PEM header and footer before decoding. A null string ends in the catch
            // and returns null.
            byte[] keyByte = Base64.decode(publicKey.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", ""), Base64.NO_WRAP);
            return loadPublicKeyFromX509(keyByte);
        } catch (Exception e) {
            return null;
        }
    }

    public static PublicKey loadPublicKeyFromX509(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            KeySpec keySpec = new X509EncodedKeySpec(data);
            return KeyFactory.getInstance("RSA").generatePublic(keySpec);
        } catch (Exception e) {
            return null;
        }
    }

    public static PrivateKey loadPrivateKeyFromX509(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            KeySpec keySpec = new X509EncodedKeySpec(data);
            return KeyFactory.getInstance("RSA").generatePrivate(keySpec);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first match as a key pair, or null on any failure or when the store has no
     * aliases.
     */
    public static KeyPair loadKeyFromKeyStore(InputStream keyFile, String keyPassword, String keyStoreType, String alias, String privateKeyPassword) {
        if (keyPassword == null) {
            keyPassword = "";
        }
        char[] priKeyPassChar;
        if (privateKeyPassword == null) {
            // Without a separate entry password, the store password is used for the entry too.
            priKeyPassChar = keyPassword.toCharArray();
        } else {
            priKeyPassChar = privateKeyPassword.toCharArray();
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(keyFile, keyPassword.toCharArray());
            if (alias != null) {
                return getKeyPair(keyStore, alias, priKeyPassChar);
            }
            // With no alias given, only the first alias the store enumerates is used.
            Enumeration<String> enumeration = keyStore.aliases();
            if (enumeration.hasMoreElements()) {
                return getKeyPair(keyStore, enumeration.nextElement(), priKeyPassChar);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static KeyPair generateKeyPair() {
        // Default modulus size in bits.
        return generateKeyPair(2048);
    }

    public static KeyPair generateKeyPair(int keysize) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keysize);
            return generator.generateKeyPair();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A key entry yields both keys. A trusted certificate entry yields only the public key, with
     * null for the private key. Any other entry, or any exception, gives null.
     */
    private static KeyPair getKeyPair(KeyStore keyStore, String alias, char[] priKeyPass) {
        try {
            if (keyStore.isKeyEntry(alias)) {
                Entry entry = keyStore.getEntry(alias, new PasswordProtection(priKeyPass));
                PrivateKey priKey = ((PrivateKeyEntry) entry).getPrivateKey();
                PublicKey pubKey = ((PrivateKeyEntry) entry).getCertificate().getPublicKey();
                return new KeyPair(pubKey, priKey);
            } else if (keyStore.isCertificateEntry(alias)) {
                Entry entry = keyStore.getEntry(alias, null);
                PublicKey pubKey = ((TrustedCertificateEntry) entry).getTrustedCertificate().getPublicKey();
                return new KeyPair(pubKey, null);
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Returns null if signing fails for any reason.
     */
    public byte[] sign(PrivateKey priKey, byte[] data) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(priKey);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * False covers both a mismatched signature and any error, such as an unusable key.
     */
    public boolean verify(PublicKey pubKey, byte[] data, byte[] sign) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(pubKey);
            signature.update(data);
            return signature.verify(sign);
        } catch (Exception e) {
            return false;
        }
    }


}
