package elbelor.vtk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import elbelor.cmn.Enums;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkCellArray;
import vtk.vtkNativeLibrary;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyLine;
import vtk.vtkRuledSurfaceFilter;
import vtk.vtkSTLWriter;
import vtk.vtkTriangleFilter;

/**
 * VTK helpers: the VTK natives (loaded once), mammography view positions, the resample scale of
 * MPR planes and ruled surfaces written as STL.
 */
public class vtk3DUtil {
	protected static Logger log = LoggerFactory.getLogger(vtk3DUtil.class);

	private static Boolean bLoaded = null;

	/**
	 * Loads the VTK natives once; false when VTK cannot be used. The Debian natives sit in
	 * /usr/lib/&lt;multiarch&gt;/java/vtk-Linux-&lt;arch&gt;; "vtk.lib.dir" names that folder so
	 * vtkNativeLibrary loads each library by its path (a value set by the user is kept). The
	 * rendering libraries need the JDK's jawt, so it is loaded first.
	 */
	public static synchronized boolean loadNatives() {
		if (bLoaded != null) return bLoaded;
		if (System.getProperty("vtk.lib.dir") == null) {
			File dir = findNativeDir();
			if (dir != null) System.setProperty("vtk.lib.dir", dir.getAbsolutePath());
		}
		try {
			System.loadLibrary("jawt");
		} catch (Throwable e) {
			log.debug("jawt not loaded: {}", e.getMessage());
		}
		try {
			if (!vtkNativeLibrary.LoadAllNativeLibraries()) log.warn("some VTK libraries are not loaded");
			// what MPR and surfaces use
			bLoaded = vtkNativeLibrary.vtkCommonCore.IsLoaded() && vtkNativeLibrary.vtkCommonDataModel.IsLoaded()
					&& vtkNativeLibrary.vtkImagingCore.IsLoaded() && vtkNativeLibrary.vtkFiltersModeling.IsLoaded()
					&& vtkNativeLibrary.vtkIOGeometry.IsLoaded();
		} catch (Throwable e) {
			log.error("VTK natives: {}", e.toString());
			bLoaded = false;
		}
		return bLoaded;
	}

	// /usr/lib/<multiarch>/java/vtk-Linux-<arch>, multiarch from os.arch
	private static File findNativeDir() {
		String arch = System.getProperty("os.arch", "");
		String ma;
		switch (arch) {
		case "amd64": case "x86_64": ma = "x86_64"; break;
		case "aarch64": case "arm64": ma = "aarch64"; break;
		case "arm": ma = "arm"; break;
		case "x86": case "i386": case "i686": ma = "i386"; break;
		default: ma = arch; break;
		}
		File java = new File("/usr/lib/" + ma + "-linux-" + (ma.equals("arm") ? "gnueabihf" : "gnu") + "/java");
		File[] dirs = java.listFiles((d, n) -> n.startsWith("vtk-"));
		if (dirs == null || dirs.length == 0) {
			log.warn("no VTK natives under {}", java);
			return null;
		}
		return dirs[0];
	}

	/** Mammography view from ImageLaterality (R/L) and ViewPosition (CC, MLO, XCCL...). */
	public static Enums.MGViewPosition getmgViewPosition(String laterality, String viewPosition) {
		String l = laterality == null ? "" : laterality.trim().toUpperCase();
		String v = viewPosition == null ? "" : viewPosition.trim().toUpperCase();
		boolean mlo = v.contains("MLO"), cc = !mlo && v.contains("CC");
		if (l.equals("R")) return mlo ? Enums.MGViewPosition.RMLO : cc ? Enums.MGViewPosition.RCC : Enums.MGViewPosition.UNKNOWN;
		if (l.equals("L")) return mlo ? Enums.MGViewPosition.LMLO : cc ? Enums.MGViewPosition.LCC : Enums.MGViewPosition.UNKNOWN;
		return Enums.MGViewPosition.UNKNOWN;
	}

	/**
	 * MPR planes are resampled to square pixels of the finest of the three spacings; the scale is
	 * how many plane pixels one in-plane image pixel becomes. For example 0.5 mm pixels with 2 mm
	 * slices give 1, 1 mm pixels with 0.5 mm slices give 2.
	 */
	public static double getResampleScale(double psx, double psy, double thickness) {
		double p = Math.min(psx > 0 ? psx : 1, psy > 0 ? psy : 1);
		double s = Math.min(p, thickness > 0 ? thickness : p);
		return p / s;
	}

	/**
	 * Writes the ruled surface between consecutive polylines (point walk) as a binary STL; each
	 * polyline is a list of points {x, y, z}. False when nothing is written.
	 */
	public static boolean createRuledSurface(List<List<double[]>> lines, String stlPath) {
		List<List<double[]>> pls = new ArrayList<>();
		if (lines != null) {
			for (List<double[]> pl : lines) {
				if (pl != null && pl.size() > 1) pls.add(pl);
			}
		}
		if (pls.size() < 2 || stlPath == null || !loadNatives()) return false;
		vtkPoints pts = new vtkPoints();
		vtkCellArray cells = new vtkCellArray();
		for (List<double[]> pl : pls) {
			vtkPolyLine line = new vtkPolyLine();
			line.GetPointIds().SetNumberOfIds(pl.size());
			for (int i = 0; i < pl.size(); i++) {
				double[] p = pl.get(i);
				line.GetPointIds().SetId(i, pts.InsertNextPoint(p[0], p[1], p[2]));
			}
			cells.InsertNextCell(line);
		}
		vtkPolyData pd = new vtkPolyData();
		pd.SetPoints(pts);
		pd.SetLines(cells);

		vtkRuledSurfaceFilter rsf = new vtkRuledSurfaceFilter();
		rsf.SetInputData(pd);
		rsf.SetRuledModeToPointWalk();
		vtkTriangleFilter tri = new vtkTriangleFilter();
		tri.SetInputConnection(rsf.GetOutputPort());
		tri.Update();
		if (tri.GetOutput().GetNumberOfPolys() == 0) {
			log.warn("ruled surface is empty");
			return false;
		}
		vtkSTLWriter w = new vtkSTLWriter();
		w.SetInputConnection(tri.GetOutputPort());
		w.SetFileName(stlPath);
		w.SetFileTypeToBinary();
		boolean ok = w.Write() == 1 && new File(stlPath).length() > 84;
		log.debug("STL {} written: {}", stlPath, ok);
		return ok;
	}
}
