/*
 * Checks that values set on one Config and saved are read back by a second Config built on the
 * same file, and how study-date presets set and clear the combo string and the date range. Each
 * test builds Config on a file in its own temporary folder.
 */
package elbelor.cmn;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.etc.Pair;

class ConfigTest {

	@Test
	void savedSettingsAreReadByAFreshLoad(@TempDir Path dir) {
		Path file = dir.resolve(Config.FILE_NAME);
		Config c1 = new Config(file);
		c1.setString("mView/file/cache/dir", "cache-here");
		c1.setInt("mView/qrservice/localport", 11112);
		c1.setBoolean("mView/toolbar/zoomfit", false);
		// The defaults given to c2's getters differ from the saved values, so each assert below
		// passes only if Save wrote them and the fresh load read them.
		c1.Save(null);

		Config c2 = new Config(file);
		assertEquals("cache-here", c2.getString("mView/file/cache/dir", "c:\\pacsdata"));
		assertEquals(11112, c2.getInt("mView/qrservice/localport", 13485));
		assertFalse(c2.getBoolean("mView/toolbar/zoomfit", true));
		assertEquals(c1.getInstallDateString(), c2.getInstallDateString());
		// The valid date is the install date plus INSTALL_VALID_DAYS, compared by day through
		// toLocalDate.
		assertEquals(c2.getInstallValidDate().toLocalDate(),
				LocalDate.parse(c2.getInstallDateString()).plusDays(Config.INSTALL_VALID_DAYS));
	}

	@Test
	void studyDatePresets(@TempDir Path dir) {
		Config c = new Config(dir.resolve(Config.FILE_NAME));
		LocalDate today = LocalDate.now();
		// the combos compare with ==, so the preset must be the combo item's own instance
		assertSame("All", c.getStudyDateComboString());
		assertEquals(new Pair<LocalDate, LocalDate>(null, null), c.getStudyDate());

		// With the last flag true a known preset is taken: the range becomes the week ending today
		// and the call returns true; repeating it or naming an unknown preset returns false.
		assertTrue(c.updateStudyDate(null, null, "1 Week", true));
		assertSame("1 Week", c.getStudyDateComboString());
		assertEquals(new Pair<>(today.minusWeeks(1), today), c.getStudyDate());
		assertFalse(c.updateStudyDate(null, null, "1 Week", true));
		assertFalse(c.updateStudyDate(null, null, "no preset", true));

		LocalDate d1 = LocalDate.of(2024, 1, 2), d2 = LocalDate.of(2024, 3, 4);
		// With the flag false the given dates are taken and the preset string becomes null;
		// sending the same dates again returns false.
		assertTrue(c.updateStudyDate(d1, d2, "1 Week", false));
		assertNull(c.getStudyDateComboString());
		assertEquals(new Pair<>(d1, d2), c.getStudyDate());
		assertFalse(c.updateStudyDate(d1, d2, null, false));
	}
}
