/*
 * Checks that EtcUtil.safeWindowsPath and SysUtil.validPathname turn paths mixing '\\' and '/'
 * into paths joined with File.separator.
 */
package elbelor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The code joins paths with '\\'; these helpers must turn them into paths of this platform.
 */
public class PathMappingTest {
	private static final String S = File.separator;

	@Test
	public void safeWindowsPathMapsSeparators() {
		assertEquals("c:" + S + "pacsdata" + S + "dump" + S + "P1", EtcUtil.safeWindowsPath("c:\\pacsdata\\dump/P1"));
		// Doubled separators of either kind collapse to one.
		assertEquals(S + "data" + S + "dump" + S + "x.dcm", EtcUtil.safeWindowsPath("/data\\\\dump//x.dcm"));
	}

	@Test
	public void validPathnameCleansEachPart() {
		// The '?' becomes '_' while the drive colon is kept.
		assertEquals("c:" + S + "conv" + S + "P1_DOE^J_.png", SysUtil.validPathname("c:\\conv\\P1_DOE^J?.png"));
		// ':' and '*' inside a name part become '_'.
		assertEquals(S + "out" + S + "a_b_c.png", SysUtil.validPathname("/out\\a:b*c.png"));
	}
}
