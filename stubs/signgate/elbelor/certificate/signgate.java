// Stand-in for the native "signgate" certificate library (a JNA interface in the viewer) that signs
// and verifies report data with a user's certificate. This one holds a single test certificate:
// an RSA key pair made at the first Initialize() with the subject TEST_DN and password TEST_PW;
// its "certificate" (GetCertUserSign) is the subject line plus the public key in PEM.
package elbelor.certificate;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

public interface signgate {
	signgate INSTANCE = new TestCertStore();

	String TEST_DN = "cn=doctor,ou=Test,o=Stand-in CA,c=KR";
	String TEST_PW = "doctor-cert";

	int Initialize();
	int GetLastErrorCode();
	Pointer GetLastErrorMsg();
	Pointer GetLoadedCertID();
	Pointer GetCertSubjectDN();
	/** loads the certificate of dn with its password: its ID, or "" */
	Pointer LoadUserKeyCert(Pointer dn, Pointer pw);
	/** lets the user pick a certificate and type its password: its ID, or "" */
	Pointer LoadUserKeyCertDlg();
	void UnloadUserKeyCert();
	int ValidateCertificate();
	Pointer GetCertInfomation(Pointer name);
	/** the loaded certificate in PEM */
	Pointer GetCertUserSign();
	/** Base64 signature of data with hash alg ("SHA256"), or "" */
	Pointer GenerateDigitalSignature(Pointer alg, Pointer data);
	/** 0 when sig is the signature of data by the key of certPem */
	int VerifyDigitalSignatureEx(Pointer alg, Pointer data, Pointer sig, Pointer certPem);

	static String pointer2String(Pointer p) {
		return p == null ? "" : p.getString(0, "UTF-8");
	}

	static Pointer string2Pointer(String s) {
		if (s == null) return null;
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		Memory m = new Memory(b.length + 1);
		m.write(0, b, 0, b.length);
		m.setByte(b.length, (byte) 0);
		return m;
	}

	static String LoadUserKeyCert(String dn, String pw) {
		return pointer2String(INSTANCE.LoadUserKeyCert(string2Pointer(dn), string2Pointer(pw)));
	}

	class TestCertStore implements signgate {
		static final String CERT_ID = "stand-in-test-cert-1";
		KeyPair keys;
		LocalDate validTo;
		boolean loaded;
		int errCode;
		String errMsg = "";

		Pointer error(int code, String msg) {
			errCode = code;
			errMsg = msg;
			return string2Pointer("");
		}

		int errorInt(int code, String msg) {
			error(code, msg);
			return -1;
		}

		@Override public synchronized int Initialize() {
			try {
				if (keys == null) {
					KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
					g.initialize(2048);
					keys = g.generateKeyPair();
					validTo = LocalDate.now().plusYears(1);
				}
				return 0;
			}
			catch (Exception e) {
				return errorInt(1001, "Key generation failed: " + e.getMessage());
			}
		}

		@Override public int GetLastErrorCode() { return errCode; }
		@Override public Pointer GetLastErrorMsg() { return string2Pointer(errMsg); }

		@Override public synchronized Pointer GetLoadedCertID() {
			return loaded ? string2Pointer(CERT_ID) : error(3001, "No certificate is loaded.");
		}

		@Override public synchronized Pointer GetCertSubjectDN() {
			return loaded ? string2Pointer(TEST_DN) : error(3001, "No certificate is loaded.");
		}

		@Override public synchronized Pointer LoadUserKeyCert(Pointer dn, Pointer pw) {
			if (keys == null) return error(1002, "Not initialized.");
			if (!TEST_DN.equalsIgnoreCase(pointer2String(dn).trim())) return error(2001, "No certificate of DN " + pointer2String(dn));
			if (!TEST_PW.equals(pointer2String(pw))) return error(2002, "Wrong certificate password.");
			loaded = true;
			return string2Pointer(CERT_ID);
		}

		@Override public Pointer LoadUserKeyCertDlg() {
			if (!Platform.isFxApplicationThread()) return error(2004, "The certificate dialog needs the UI thread.");
			PasswordField pw = new PasswordField();
			Dialog<String> d = new Dialog<>();
			d.setTitle("Certificate");
			d.setHeaderText("Certificate : " + TEST_DN);
			d.getDialogPane().setContent(new VBox(6, new Label("Certificate password :"), pw));
			d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
			d.setResultConverter(b -> b == ButtonType.OK ? pw.getText() : null);
			Optional<String> r = d.showAndWait();
			if (r.isEmpty()) return error(2003, "Canceled by the user.");
			return LoadUserKeyCert(string2Pointer(TEST_DN), string2Pointer(r.get()));
		}

		@Override public synchronized void UnloadUserKeyCert() { loaded = false; }

		@Override public synchronized int ValidateCertificate() {
			if (!loaded) return errorInt(3001, "No certificate is loaded.");
			return LocalDate.now().isAfter(validTo) ? errorInt(3002, "The certificate has expired.") : 0;
		}

		@Override public synchronized Pointer GetCertInfomation(Pointer name) {
			if (!loaded) return error(3001, "No certificate is loaded.");
			switch (pointer2String(name)) {
			case "issuer": case "issueDN": return string2Pointer(TEST_DN);
			case "username": return string2Pointer(TEST_DN.substring(3, TEST_DN.indexOf(',')));
			case "signatureAlgorithmID": return string2Pointer("SHA256withRSA");
			case "userpublickeyalgorithmid": return string2Pointer("RSA");
			case "detailvalidateto": return string2Pointer(validTo.toString());
			default: return string2Pointer("");
			}
		}

		@Override public synchronized Pointer GetCertUserSign() {
			if (!loaded) return error(3001, "No certificate is loaded.");
			String b64 = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(keys.getPublic().getEncoded());
			return string2Pointer("Subject: " + TEST_DN + "\n-----BEGIN PUBLIC KEY-----\n" + b64 + "\n-----END PUBLIC KEY-----\n");
		}

		@Override public synchronized Pointer GenerateDigitalSignature(Pointer alg, Pointer data) {
			if (!loaded) return error(3001, "No certificate is loaded.");
			try {
				Signature s = Signature.getInstance(pointer2String(alg) + "withRSA");
				s.initSign(keys.getPrivate());
				s.update(pointer2String(data).getBytes(StandardCharsets.UTF_8));
				return string2Pointer(Base64.getEncoder().encodeToString(s.sign()));
			}
			catch (Exception e) {
				return error(4003, "Signing failed: " + e.getMessage());
			}
		}

		@Override public int VerifyDigitalSignatureEx(Pointer alg, Pointer data, Pointer sig, Pointer certPem) {
			try {
				String pem = pointer2String(certPem);
				int a = pem.indexOf("-----BEGIN PUBLIC KEY-----"), b = pem.indexOf("-----END PUBLIC KEY-----");
				if (a < 0 || b < a) return errorInt(4002, "The certificate is not readable.");
				byte[] der = Base64.getMimeDecoder().decode(pem.substring(a + 26, b));
				PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
				Signature s = Signature.getInstance(pointer2String(alg) + "withRSA");
				s.initVerify(key);
				s.update(pointer2String(data).getBytes(StandardCharsets.UTF_8));
				return s.verify(Base64.getDecoder().decode(pointer2String(sig).trim())) ? 0
						: errorInt(4001, "The signature does not match the data.");
			}
			catch (Exception e) {
				return errorInt(4002, "Verification failed: " + e.getMessage());
			}
		}
	}
}
