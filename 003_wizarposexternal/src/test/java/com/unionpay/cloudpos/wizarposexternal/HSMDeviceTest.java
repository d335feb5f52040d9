package com.unionpay.cloudpos.wizarposexternal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cloudpos.jniinterface.HSMInterface;
import com.unionpay.cloudpos.hsm.HSMDeviceForUnionpay;
import com.unionpay.cloudpos.wizarposexternal.cloudpos.impl.DeviceName;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class HSMDeviceTest {

	private final HSMDeviceForUnionpay hsm = (HSMDeviceForUnionpay) POSTerminal
			.getInstance(RuntimeEnvironment.getApplication()).getDevice(DeviceName.HSM);

	@Before
	public void setUp() throws DeviceException {
		hsm.open();
	}

	@After
	public void tearDown() throws DeviceException {
		hsm.close();
		HSMInterface.tamper(0);
		ShadowSystemProperties.reset();
	}

	@Test
	public void decryptUndoesEncryptWithTheGeneratedKey() throws DeviceException {
		hsm.generateKeyPair("k", 1, 2048);
		byte[] x = hsm.generateRandom(32);
		assertEquals(32, x.length);
		assertArrayEquals(x, hsm.decrypt(1, "k", hsm.encrypt(1, "k", x)));
		assertTrue(hsm.deleteKeyPair("k"));
		assertEquals(-6, assertThrows(DeviceException.class, () -> hsm.encrypt(1, "k", x)).getCode());
	}

	@Test
	public void csrNamesTheCnAndIsSignedByTheKey() throws Exception {
		hsm.generateKeyPair("k", 1, 2048);
		JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
				hsm.generateCSR("k", new X500Principal("CN=pos01,O=shop")));
		assertEquals("CN=pos01", csr.getSubject().toString());
		assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey())));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, csr.getPublicKey());
		assertArrayEquals(new byte[] { 7 }, hsm.decrypt(1, "k", rsa.doFinal(new byte[] { 7 })));
		hsm.deleteKeyPair("k");
	}

	@Test
	public void certificatesListReadBackAndDelete() throws Exception {
		KeyPair pair = KeyPairGenerator.getInstance("EC").generateKeyPair();
		X500Name name = new X500Name("CN=root");
		byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
				new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())).getEncoded();
		assertTrue(hsm.injectRootCertificate(1, "a", cert, 0));
		assertTrue(hsm.injectRootCertificate(1, "b", cert, 0));
		assertTrue(hsm.injectPublicKeyCertificate("p", "k", cert, 0));
		assertArrayEquals(new String[] { "a", "b" }, hsm.queryCertificates(1));
		assertArrayEquals(new String[] { "p" }, hsm.queryCertificates(2));
		assertArrayEquals(cert, hsm.getCertificate(1, "b", 0));
		assertTrue(hsm.deleteCertificate(1, "a"));
		assertTrue(hsm.deleteCertificate(1, "b"));
		assertTrue(hsm.deleteCertificate(2, "p"));
		assertNull(hsm.queryCertificates(1));
		assertEquals(-6, assertThrows(DeviceException.class, () -> hsm.getCertificate(2, "p", 0)).getCode());
	}

	@Test
	public void privateKeyGoesInOnlyOnACupLogoTerminal() throws DeviceException {
		byte[] key = "-----BEGIN PRIVATE KEY-----".getBytes();
		assertFalse(hsm.injectPrivateKey(key, 0));
		ShadowSystemProperties.override("ro.wp.logo", "CUP");
		assertTrue(hsm.injectPrivateKey(key, 0));
		assertTrue(hsm.deleteKeyPair("pk2048"));
		assertFalse(hsm.deleteKeyPair("pk2048"));
	}

	@Test
	public void encryptedUniqueCodeIsTheSerialAndCardState() throws DeviceException {
		ShadowSystemProperties.override("ro.serialno", "WP0042");
		hsm.generateKeyPair("k", 1, 2048);
		String code = hsm.getEncryptedUniqueCode("k", "01");
		assertEquals(code.toUpperCase(), code);
		assertEquals("WP004201", new String(hsm.decrypt(1, "k", HexFormat.of().parseHex(code))));
		hsm.deleteKeyPair("k");
	}

	@Test
	public void tamperFollowsTheModelRules() throws DeviceException {
		assertFalse(hsm.isTampered());
		HSMInterface.tamper(0x8000);
		assertFalse(hsm.isTampered());
		HSMInterface.tamper(0x8001);
		assertTrue(hsm.isTampered());
		ShadowSystemProperties.override("ro.product.model", "WizarPOS 1");
		HSMInterface.tamper(1);
		assertTrue(hsm.isTampered());
		HSMInterface.tamper(0);
		assertFalse(hsm.isTampered());
	}

	@Test
	public void badArgumentsAndUnsupportedCallsAreRefused() {
		byte[] cert = new byte[1];
		assertEquals(-7, assertThrows(DeviceException.class, () -> hsm.generateRandom(0)).getCode());
		assertEquals(-7, assertThrows(DeviceException.class, () -> hsm.generateKeyPair("k", 1, 1024)).getCode());
		assertEquals(-7, assertThrows(DeviceException.class, () -> hsm.generateKeyPair("", 1, 2048)).getCode());
		assertEquals(-7, assertThrows(DeviceException.class, () -> hsm.getCertificate(5, "a", 0)).getCode());
		assertEquals(-7, assertThrows(DeviceException.class, () -> hsm.injectRootCertificate(2, "a", cert, 0)).getCode());
		assertEquals(-7, assertThrows(DeviceException.class, () -> hsm.injectRootCertificate(1, "a", cert, 1)).getCode());
		assertEquals(-7, assertThrows(DeviceException.class,
				() -> hsm.generateCSR("k", new X500Principal("O=shop"))).getCode());
		assertEquals(-2, assertThrows(DeviceException.class, () -> hsm.getFreeSpace()).getCode());
	}
}
