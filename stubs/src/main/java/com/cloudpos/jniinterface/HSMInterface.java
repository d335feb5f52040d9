/*
 * Plain stand-in for the terminal's HSM (security chip) native driver, written for this project.
 * Key pairs, certificates, the certificate request and RSA are computed with java.security (the
 * request with Bouncy Castle); everything is kept in memory. Negative results are driver error
 * codes: -255 not open, -254 already open, -22 invalid argument, -2 no such key or certificate,
 * -105 the caller's buffer is too small.
 */
package com.cloudpos.jniinterface;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class HSMInterface {

	private static boolean opened;
	private static int tamperStatus;
	private static final Map<String, KeyPair> keyPairs = new HashMap<String, KeyPair>();
	/** Certificates by type (1 to 4), each by alias in the order they came in. */
	private static final Map<Integer, Map<String, byte[]>> certs = new HashMap<Integer, Map<String, byte[]>>();
	private static byte[] unionPayPrivateKey;

	/**
	 * A person opens the terminal's case: the chip latches the given status word (the sensors
	 * that fired) and isTampered reports it from then on. 0 is the word after a technician
	 * re-arms the chip.
	 */
	public static synchronized void tamper(int status) {
		tamperStatus = status;
	}

	public static synchronized int open() {
		if (opened) {
			return -254;
		}
		opened = true;
		return 0;
	}

	public static synchronized int close() {
		if (!opened) {
			return -255;
		}
		opened = false;
		return 0;
	}

	public static synchronized int isTampered() {
		return opened ? tamperStatus : -255;
	}

	public static synchronized int getRandom(byte[] buf, int len) {
		if (!opened) {
			return -255;
		}
		if (buf == null || len < 0 || len > buf.length) {
			return -22;
		}
		byte[] random = new byte[len];
		new SecureRandom().nextBytes(random);
		System.arraycopy(random, 0, buf, 0, len);
		return len;
	}

	/**
	 * Algorithm 1 is RSA; the key size is passed to the generator. A pair under the same alias is
	 * replaced.
	 */
	public static synchronized int generateKeyPair(String alias, int algorithm, int keySize) {
		if (!opened) {
			return -255;
		}
		if (alias == null || alias.length() == 0 || algorithm != 1) {
			return -22;
		}
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(keySize);
			keyPairs.put(alias, generator.generateKeyPair());
			return 0;
		} catch (Exception e) {
			return -22;
		}
	}

	public static synchronized int deleteKeyPair(String alias) {
		if (!opened) {
			return -255;
		}
		return keyPairs.remove(alias) != null ? 0 : -2;
	}

	/**
	 * Stores a certificate of type 2 under alias. The data is taken in the clear and must parse as
	 * an X.509 certificate (PEM or DER); the protecting key is not used.
	 */
	public static synchronized int injectPublicKeyCertificate(String alias, String aliasPrivateKey,
			byte[] cert, int len, int format) {
		return storeCertificate(2, alias, cert, len);
	}

	/**
	 * Stores a certificate of the given type (1, 3 or 4) under alias, taken in the clear.
	 */
	public static synchronized int injectRootCertificate(int certType, String alias, byte[] cert,
			int len, int format) {
		if (certType == 2) {
			return -22;
		}
		return storeCertificate(certType, alias, cert, len);
	}

	private static int storeCertificate(int certType, String alias, byte[] cert, int len) {
		if (!opened) {
			return -255;
		}
		if (certType < 1 || certType > 4 || alias == null || alias.length() == 0 || cert == null
				|| len <= 0 || len > cert.length) {
			return -22;
		}
		try {
			CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(cert, 0, len));
			Map<String, byte[]> ofType = certs.get(certType);
			if (ofType == null) {
				ofType = new LinkedHashMap<String, byte[]>();
				certs.put(certType, ofType);
			}
			ofType.put(alias, Arrays.copyOf(cert, len));
			return 0;
		} catch (Exception e) {
			return -22;
		}
	}

	/**
	 * Writes the certificate as it was injected and returns its byte count.
	 */
	public static synchronized int getCertificate(int certType, String alias, byte[] buf, int len,
			int format) {
		if (!opened) {
			return -255;
		}
		Map<String, byte[]> ofType = certs.get(certType);
		byte[] cert = ofType == null ? null : ofType.get(alias);
		return cert == null ? -2 : copyOut(cert, buf, len);
	}

	public static synchronized int deleteCertificate(int certType, String alias) {
		if (!opened) {
			return -255;
		}
		Map<String, byte[]> ofType = certs.get(certType);
		return ofType != null && ofType.remove(alias) != null ? 0 : -2;
	}

	/**
	 * Writes the aliases of a type joined by ':' and returns the character count.
	 */
	public static synchronized int queryCertLabels(int certType, byte[] buf, int len) {
		if (!opened) {
			return -255;
		}
		if (certType < 1 || certType > 4) {
			return -22;
		}
		StringBuilder labels = new StringBuilder();
		Map<String, byte[]> ofType = certs.get(certType);
		if (ofType != null) {
			for (String alias : ofType.keySet()) {
				labels.append(labels.length() > 0 ? ":" : "").append(alias);
			}
		}
		try {
			int result = copyOut(labels.toString().getBytes("UTF-8"), buf, len);
			return result < 0 ? result : labels.length();
		} catch (Exception e) {
			return -22;
		}
	}

	/**
	 * Writes a DER PKCS#10 request for the alias's public key with subject CN=cn, signed
	 * SHA256withRSA by its private key, and returns its byte count.
	 */
	public static synchronized int generateCSR(String alias, String cn, byte[] buf, int len) {
		if (!opened) {
			return -255;
		}
		KeyPair pair = keyPairs.get(alias);
		if (pair == null) {
			return -2;
		}
		if (cn == null) {
			return -22;
		}
		try {
			byte[] der = new JcaPKCS10CertificationRequestBuilder(
					new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, cn).build(),
					pair.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))
					.getEncoded();
			return copyOut(der, buf, len);
		} catch (Exception e) {
			return -22;
		}
	}

	/**
	 * RSA with PKCS#1 padding under the alias's public key; doRSADecrypt undoes it.
	 */
	public static synchronized int doRSAEncrypt(String alias, byte[] in, byte[] out, int len) {
		return doRSA(Cipher.ENCRYPT_MODE, alias, in, out, len);
	}

	/**
	 * RSA with PKCS#1 padding under the alias's private key.
	 */
	public static synchronized int doRSADecrypt(String alias, byte[] in, byte[] out, int len) {
		return doRSA(Cipher.DECRYPT_MODE, alias, in, out, len);
	}

	private static int doRSA(int mode, String alias, byte[] in, byte[] out, int len) {
		if (!opened) {
			return -255;
		}
		KeyPair pair = keyPairs.get(alias);
		if (pair == null) {
			return -2;
		}
		if (in == null) {
			return -22;
		}
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(mode, mode == Cipher.ENCRYPT_MODE ? pair.getPublic() : pair.getPrivate());
			return copyOut(cipher.doFinal(in), out, len);
		} catch (Exception e) {
			return -22;
		}
	}

	/**
	 * Keeps the dedicated private key of CUP-logo terminals (len bytes as given).
	 */
	public static synchronized int saveUnionPayPrivateKey(byte[] key, int len) {
		if (!opened) {
			return -255;
		}
		if (key == null || len <= 0 || len > key.length) {
			return -22;
		}
		unionPayPrivateKey = new byte[len];
		System.arraycopy(key, 0, unionPayPrivateKey, 0, len);
		return 0;
	}

	public static synchronized int deleteUnionPayPrivateKey() {
		if (!opened) {
			return -255;
		}
		if (unionPayPrivateKey == null) {
			return -2;
		}
		unionPayPrivateKey = null;
		return 0;
	}

	/** Copies data to the caller's buffer of len bytes and returns its length, or -105. */
	private static int copyOut(byte[] data, byte[] buf, int len) {
		if (buf == null || data.length > len || data.length > buf.length) {
			return -105;
		}
		System.arraycopy(data, 0, buf, 0, data.length);
		return data.length;
	}
}
