package elbelor.mod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.etc.AES256Util;
import elbelor.etc.Pair;
import elbelor.mview.GlobalVariables;
import elbelor.mview.mod.DatabaseModel;
import elbelor.stub.login.LoginServer;

/** Login and sessions through the program's own calls, against the login stand-in on a free port. */
class LoginSessionTest {
	static final String KEY = LoginServer.DEFAULT_AES_KEY;
	static LoginServer srv;
	@TempDir static Path dir;

	@BeforeAll
	static void start() throws Exception {
		srv = new LoginServer(0, dir, KEY, "mview", "mview", "D:\\", "mPACS\\");
		Config.getInstance().setString("common/server/Login_Report/connect", "http://127.0.0.1:" + srv.getPort());
		GlobalVariables.getInstance().setAesIvKey(KEY);
	}

	@AfterAll
	static void stop() { srv.stop(); }

	static Pair<Boolean, String> login(String pw) throws Exception {
		// the login dialog sends the password AES-encrypted with the App's key
		return new DatabaseModel().mv_login_mongoDb("doctor", new AES256Util(KEY).aesEncode(pw));
	}

	@Test
	void rightPasswordGivesUserWithLiveSession() throws Exception {
		assertTrue(login("doctor").getK());
		UserModel u = GlobalVariables.getInstance().getLoginUsr();
		assertEquals(UserModel.Role.doctor, u.getRole());
		assertTrue(ServerChecker.checSession(u).getK());
	}

	@Test
	void wrongPasswordIsRefused() throws Exception {
		GlobalVariables.getInstance().setLoginUsr(null);
		Pair<Boolean, String> r = login("wrong");
		assertFalse(r.getK());
		assertNull(GlobalVariables.getInstance().getLoginUsr());
	}

	@Test
	void deletedSessionIsNoLongerFoundNorValid() throws Exception {
		assertTrue(login("doctor").getK());
		UserModel u = GlobalVariables.getInstance().getLoginUsr();
		String sid = u.getSessionId();
		assertTrue(ServerChecker.searchSession("doctor").stream().anyMatch(m -> sid.equals(m.get("sessionId"))));
		assertTrue(ServerChecker.deleteSession(sid));
		assertFalse(ServerChecker.searchSession("doctor").stream().anyMatch(m -> sid.equals(m.get("sessionId"))));
		assertFalse(ServerChecker.checSession(u).getK());
	}
}
