/*
 * Builds two five-point polylines, the second shifted by 1 in y and 5 in z. It has
 * vtk3DUtil.createRuledSurface write the surface between them to a binary STL in a temporary
 * folder, then checks the triangle count and the file length.
 */
package elbelor.vtk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A ruled surface from two polylines goes to a binary STL. */
class vtk3DUtilTest {

	@TempDir
	Path tmp;

	@Test
	void ruledSurfaceOfTwoFivePointLinesHasEightTriangles() throws Exception {
		List<List<double[]>> lines = new ArrayList<>();
		for (int z = 0; z < 2; z++) {
			List<double[]> pl = new ArrayList<>();
			for (int i = 0; i < 5; i++) pl.add(new double[] { i * 2.0, z, z * 5.0 });
			lines.add(pl);
		}
		String f = tmp.resolve("s.stl").toString();
		assertTrue(vtk3DUtil.createRuledSurface(lines, f));
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			// A binary STL starts with an 80-byte header, followed by the 4-byte triangle count.
			raf.seek(80);
			int n = Integer.reverseBytes(raf.readInt());	// little endian triangle count
			assertEquals(8, n);	// point walk: (5 - 1) + (5 - 1)
			// Each triangle takes 50 bytes: a normal and three vertices as 12 floats, plus a
			// 2-byte attribute. So 8 triangles give 84 + 400 = 484 bytes.
			assertEquals(84 + 50L * n, raf.length());
		}
	}
}
