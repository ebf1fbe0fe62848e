/*
 * Tests RSACrypto with one shared key pair. It covers short and multi-block encryption, PEM text
 * parsing of X.509 public and PKCS#8 private keys, loading PKCS12 entries by alias, and signing.
 * Failures are expected as null returns, not exceptions: a truncated cipher text, text that is not
 * a key and a wrong store password all give null.
 */
package com.github.shadowsocks.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;

public class RSACryptoTest {

    /**
     * Generated once for the class; every test encrypts, decrypts and signs with it.
     */
    private static final KeyPair PAIR = RSACrypto.generateKeyPair();

    private static String pem(String type, byte[] der) {
        // MIME Base64 breaks the DER bytes into 64-character lines joined by "\n", the layout PEM
        // uses between its BEGIN and END lines.
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        return "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
    }

    private static KeyPair fromStore(String storePassword, String alias) {
        // Reads test.p12 from the test resources beside this class; the alias picks the entry.
        return RSACrypto.loadKeyFromKeyStore(RSACryptoTest.class.getResourceAsStream("test.p12"), storePassword, "PKCS12", alias, null);
    }

    @Test
    public void encryptDecryptAnyLength() {
        byte[] text = "hello".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(text, RSACrypto.decrypt(PAIR.getPrivate(), RSACrypto.encrypt(PAIR.getPublic(), text)));

        byte[] long600 = new byte[600];
        Arrays.fill(long600, (byte) 'x');
        byte[] blocks = RSACrypto.encrypt(PAIR.getPublic(), long600);
        // 600 bytes come out as 768, so long input is split and encrypted as several blocks of
        // fixed size.
        assertEquals(768, blocks.length);
        assertArrayEquals(long600, RSACrypto.decrypt(PAIR.getPrivate(), blocks));
        // Dropping the last byte leaves an incomplete block, and decrypt gives null instead of
        // throwing.
        assertNull(RSACrypto.decrypt(PAIR.getPrivate(), Arrays.copyOf(blocks, 767)));
    }

    @Test
    public void keysLoadFromPemText() {
        PublicKey publicKey = RSACrypto.loadPublicKeyFromX509(pem("PUBLIC KEY", PAIR.getPublic().getEncoded()));
        PrivateKey privateKey = RSACrypto.loadPrivateKeyFromPkcs8(pem("PRIVATE KEY", PAIR.getPrivate().getEncoded()));
        byte[] text = "pem".getBytes(StandardCharsets.UTF_8);
        // Keys parsed from PEM work with the generated ones in both directions, so parsing yields
        // matching keys.
        assertArrayEquals(text, RSACrypto.decrypt(privateKey, RSACrypto.encrypt(PAIR.getPublic(), text)));
        assertArrayEquals(text, RSACrypto.decrypt(PAIR.getPrivate(), RSACrypto.encrypt(publicKey, text)));

        assertNull(RSACrypto.loadPublicKeyFromX509("not a key"));
        assertNull(RSACrypto.loadPrivateKeyFromPkcs8("not a key"));
    }

    @Test
    public void keyStoreEntriesByAlias() {
        KeyPair key = fromStore("secret", "key");
        assertNotNull(key.getPublic());
        assertNotNull(key.getPrivate());
        KeyPair cert = fromStore("secret", "cert");
        assertNotNull(cert.getPublic());
        // A certificate entry carries only a public key, so the private half is null.
        assertNull(cert.getPrivate());
        // With the wrong store password the whole KeyPair is null, not a pair with null parts.
        assertNull(fromStore("wrong", "key"));
    }

    @Test
    public void signatureVerifiesOnlyItsData() {
        // sign and verify are instance methods, unlike the static helpers used above.
        RSACrypto crypto = new RSACrypto();
        byte[] data = "signed".getBytes(StandardCharsets.UTF_8);
        byte[] signature = crypto.sign(PAIR.getPrivate(), data);
        assertTrue(crypto.verify(PAIR.getPublic(), data, signature));
        // The same signature fails against different data.
        assertFalse(crypto.verify(PAIR.getPublic(), "changed".getBytes(StandardCharsets.UTF_8), signature));
    }
}
