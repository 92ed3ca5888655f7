/*
 * Enumerates, captures and closes top-level X11 windows of other programs on the $DISPLAY server.
 * Each public method runs its work inside withDisplay, which opens its own connection, installs a
 * logging error handler and closes everything afterwards, so no Xlib state outlives a call.
 * listWindows walks the root's children, and one level into unnamed frames, keeping viewable,
 * titled windows top-most first. capture and closeWindow match that list by program and title, and
 * grab copies the on-screen pixels of a match through XGetImage.
 */
package elbelor.jna;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Lists, captures and closes other programs' top-level windows. Here these are the X11 windows of
 * the display in $DISPLAY, reached through JNA's Xlib binding. A window is named
 * "program/Medical/title": program is the executable of the window's _NET_WM_PID process (else
 * its WM_CLASS), title its _NET_WM_NAME (else WM_NAME).
 */
public class WindowTools {
	private static final Logger log = LoggerFactory.getLogger(WindowTools.class);

	public static final String SEP = "/Medical/";

	/** Xlib's XGetImage, which jna-platform's X11 binding lacks. */
	interface XlibImage extends Library {
		XlibImage INSTANCE = Native.load("X11", XlibImage.class);

		Pointer XGetImage(X11.Display d, X11.Drawable w, int x, int y, int width, int height, NativeLong planes, int format);
	}

	/** The leading fields of Xlib's XImage. */
	@Structure.FieldOrder({ "width", "height", "xoffset", "format", "data", "byte_order", "bitmap_unit",
			"bitmap_bit_order", "bitmap_pad", "depth", "bytes_per_line", "bits_per_pixel", "red_mask", "green_mask",
			"blue_mask" })
	public static class XImageHead extends Structure {
		public int width, height, xoffset, format;
		public Pointer data;
		public int byte_order, bitmap_unit, bitmap_bit_order, bitmap_pad, depth, bytes_per_line, bits_per_pixel;
		public NativeLong red_mask, green_mask, blue_mask;

		public XImageHead(Pointer p) {
			super(p);
			read();
		}
	}

	private record Win(long id, String program, String title) {
	}

	// Xlib's default handler ends the process on an error (a window gone meanwhile); this one logs.
	private static final X11.XErrorHandler ERR = (d, e) -> {
		// Xlib calls this for errors of requests made while withDisplay has it installed, e.g. a
		// BadWindow for a listed window destroyed before it was queried.
		log.debug("X error {} on request {}", e.error_code, e.request_code);
		return 0;
	};

	/** Visible named windows as "program/Medical/title", the top-most first. */
	public static List<String> getListWindowName() {
		List<String> names = new ArrayList<>();
		// The callback's return value is unused; names is filled as a side effect and stays empty
		// when no display opens.
		withDisplay((x, d) -> {
			for (Win w : listWindows(x, d))
				names.add(w.program + SEP + w.title);
			return null;
		}, null);
		return names;
	}

	/**
	 * The pixels of the window of program whose title is process (or, when its title changed,
	 * of that program's top-most window); null when there is none.
	 */
	public static BufferedImage capture(String program, String process) {
		return withDisplay((x, d) -> {
			Win found = null;
			// The list is top-most first: an exact title match wins at once, otherwise the first
			// window of program seen, its top-most, is kept.
			for (Win w : listWindows(x, d)) {
				if (w.program.equals(program) && w.title.equals(process)) {
					found = w;
					break;
				}
				if (found == null && w.program.equals(program))
					found = w;
			}
			if (found == null) {
				log.warn("no window {}{}{}", program, SEP, process);
				return null;
			}
			return grab(x, d, new X11.Window(found.id));
		}, null);
	}

	/** Asks every window titled title to close (WM_DELETE_WINDOW); false when there was none. */
	public static boolean closeWindow(String title) {
		Boolean sent = withDisplay((x, d) -> {
			boolean any = false;
			for (Win w : listWindows(x, d)) {
				if (!w.title.equals(title))
					continue;
				// Builds the WM_PROTOCOLS ClientMessage that asks the client to close its window
				// instead of destroying it.
				X11.XEvent ev = new X11.XEvent();
				ev.type = X11.ClientMessage;
				ev.xclient.type = X11.ClientMessage;
				ev.xclient.display = d;
				ev.xclient.window = new X11.Window(w.id);
				ev.xclient.message_type = x.XInternAtom(d, "WM_PROTOCOLS", false);
				ev.xclient.format = 32;
				// Selects the long variant of the data union, since format 32 data items are C
				// longs.
				ev.xclient.data.setType(NativeLong[].class);
				for (int i = 0; i < ev.xclient.data.l.length; i++)
					ev.xclient.data.l[i] = new NativeLong(0); // [1] 0: CurrentTime
				// l[0] carries the WM_DELETE_WINDOW atom; l[1], the timestamp, stays 0 as set
				// above.
				ev.xclient.data.l[0] = new NativeLong(x.XInternAtom(d, "WM_DELETE_WINDOW", false).longValue());
				ev.setType(X11.XClientMessageEvent.class);
				// With propagate false and an empty event mask the event goes to the client that
				// created the window; a nonzero status means the request was sent, not that the
				// window closed.
				any |= x.XSendEvent(d, ev.xclient.window, 0, new NativeLong(X11.NoEventMask), ev) != 0;
			}
			return any;
		}, false);
		return sent;
	}

	/**
	 * Synchronized with a fresh connection per call; def is returned when libX11 cannot load
	 * (Throwable covers linkage errors), no display opens or f throws.
	 */
	private static synchronized <T> T withDisplay(BiFunction<X11, X11.Display, T> f, T def) {
		X11 x;
		X11.Display d;
		try {
			x = X11.INSTANCE;
			d = x.XOpenDisplay(null);
		} catch (Throwable e) {
			log.warn("no Xlib", e);
			return def;
		}
		if (d == null) {
			log.warn("cannot open X display {}", System.getenv("DISPLAY"));
			return def;
		}
		X11.XErrorHandler old = x.XSetErrorHandler(ERR);
		try {
			return f.apply(x, d);
		} catch (Exception e) {
			log.warn("window tools", e);
			return def;
		} finally {
			// XSync makes the server answer every request f sent, so their errors still reach ERR
			// before the old handler is restored.
			x.XSync(d, false);
			x.XSetErrorHandler(old);
			x.XCloseDisplay(d);
		}
	}

	private static List<Win> listWindows(X11 x, X11.Display d) {
		List<Win> out = new ArrayList<>();
		for (long id : children(x, d, x.XDefaultRootWindow(d))) {
			if (!viewable(x, d, id))
				continue;
			Win w = named(x, d, id);
			// under a window manager the program's window sits in a frame window
			if (w == null)
				for (long c : children(x, d, new X11.Window(id)))
					if (viewable(x, d, c) && (w = named(x, d, c)) != null)
						break;
			if (w != null)
				out.add(w);
		}
		Collections.reverse(out); // XQueryTree gives bottom to top
		return out;
	}

	private static List<Long> children(X11 x, X11.Display d, X11.Window w) {
		List<Long> ids = new ArrayList<>();
		X11.WindowByReference root = new X11.WindowByReference(), parent = new X11.WindowByReference();
		PointerByReference kids = new PointerByReference();
		IntByReference n = new IntByReference();
		if (x.XQueryTree(d, w, root, parent, kids, n) == 0 || kids.getValue() == null)
			return ids;
		Pointer p = kids.getValue();
		for (int i = 0; i < n.getValue(); i++)
			ids.add(Native.LONG_SIZE == 8 ? p.getLong(8L * i) : p.getInt(4L * i) & 0xffffffffL);
		x.XFree(p);
		return ids;
	}

	private static boolean viewable(X11 x, X11.Display d, long id) {
		X11.XWindowAttributes a = new X11.XWindowAttributes();
		return x.XGetWindowAttributes(d, new X11.Window(id), a) != 0 && a.map_state == X11.IsViewable
				&& a.width > 1 && a.height > 1;
	}

	private static Win named(X11 x, X11.Display d, long id) {
		// The UTF-8 EWMH title is preferred; WM_NAME is decoded as Latin-1 only when that is
		// missing or blank, and an untitled window yields null.
		byte[] b = prop(x, d, id, "_NET_WM_NAME");
		String title = b == null ? null : new String(b, StandardCharsets.UTF_8);
		if (title == null || title.isBlank()) {
			PointerByReference name = new PointerByReference();
			if (x.XFetchName(d, new X11.Window(id), name) != 0 && name.getValue() != null) {
				title = name.getValue().getString(0, "ISO-8859-1");
				x.XFree(name.getValue());
			}
		}
		if (title == null || title.isBlank())
			return null;
		String program = null;
		b = prop(x, d, id, "_NET_WM_PID");
		// _NET_WM_PID is a format 32 property, so prop returns one C long in native byte order: 8
		// bytes on 64-bit, 4 otherwise.
		if (b != null && b.length >= 4) {
			ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.nativeOrder());
			long pid = b.length >= 8 ? bb.getLong() : bb.getInt();
			// The PID becomes its running process's executable file name; an unknown process or
			// hidden command gives null, and WM_CLASS is tried next.
			program = ProcessHandle.of(pid).flatMap(p -> p.info().command())
					.map(c -> Paths.get(c).getFileName().toString()).orElse(null);
		}
		if (program == null && (b = prop(x, d, id, "WM_CLASS")) != null) // "instance\0class\0"
			program = new String(b, StandardCharsets.ISO_8859_1).split("\0")[0];
		if (program == null || program.isBlank())
			program = "x11";
		return new Win(id, program, title.trim());
	}

	/** The raw bytes of a window property (format 32 items are C longs); null when unset. */
	private static byte[] prop(X11 x, X11.Display d, long id, String name) {
		X11.AtomByReference type = new X11.AtomByReference();
		IntByReference fmt = new IntByReference();
		NativeLongByReference n = new NativeLongByReference(), after = new NativeLongByReference();
		PointerByReference data = new PointerByReference();
		// Asks for up to 4096 32-bit units from offset 0, of any type, without deleting the
		// property; failure or no data gives null.
		if (x.XGetWindowProperty(d, new X11.Window(id), x.XInternAtom(d, name, false), new NativeLong(0),
				new NativeLong(4096), false, new X11.Atom(X11.AnyPropertyType), type, fmt, n, after, data) != X11.Success
				|| data.getValue() == null)
			return null;
		try {
			// Item size follows the returned format, e.g. a single format 32 item is 8 bytes on a
			// 64-bit platform.
			int size = fmt.getValue() == 8 ? 1 : fmt.getValue() == 16 ? 2 : Native.LONG_SIZE;
			long cnt = n.getValue().longValue();
			return cnt == 0 ? null : data.getValue().getByteArray(0, (int) (cnt * size));
		} finally {
			x.XFree(data.getValue());
		}
	}

	/** The window's pixels; parts off the screen stay black. */
	private static BufferedImage grab(X11 x, X11.Display d, X11.Window w) {
		X11.XWindowAttributes a = new X11.XWindowAttributes(), ra = new X11.XWindowAttributes();
		X11.Window root = x.XDefaultRootWindow(d);
		if (x.XGetWindowAttributes(d, w, a) == 0 || x.XGetWindowAttributes(d, root, ra) == 0)
			return null;
		IntByReference rx = new IntByReference(), ry = new IntByReference();
		// rx, ry become the window's top-left corner in screen coordinates, negative when it
		// extends past the left or top edge.
		x.XTranslateCoordinates(d, w, root, 0, 0, rx, ry, new X11.WindowByReference());
		// XGetImage wants the part of the window that lies on the screen
		int x0 = Math.max(0, -rx.getValue()), y0 = Math.max(0, -ry.getValue());
		// e.g. a 300 px wide window at rx = -50 on a 1920 px screen gives x0 = 50 and x1 = 300, so
		// columns 50 to 299 are read.
		int x1 = Math.min(a.width, ra.width - rx.getValue()), y1 = Math.min(a.height, ra.height - ry.getValue());
		if (x1 <= x0 || y1 <= y0)
			return null;
		Pointer p = XlibImage.INSTANCE.XGetImage(d, w, x0, y0, x1 - x0, y1 - y0, new NativeLong(-1L), X11.ZPixmap);
		if (p == null)
			return null;
		X11.XImage xi = new X11.XImage();
		xi.setPointer(p);
		try {
			XImageHead h = new XImageHead(p);
			long rm = h.red_mask.longValue(), gm = h.green_mask.longValue(), bm = h.blue_mask.longValue();
			int bytes = h.bits_per_pixel / 8;
			// Only images with colour masks and 2, 3 or 4 whole bytes per pixel are decoded;
			// others are logged and give null.
			if (rm == 0 || bytes < 2 || bytes > 4) {
				log.warn("unsupported X image: depth {}, {} bits per pixel", h.depth, h.bits_per_pixel);
				return null;
			}
			boolean lsb = h.byte_order == 0; // LSBFirst
			// Sized to the whole window and filled at offset (x0, y0), so off-screen pixels keep
			// the initial black.
			BufferedImage bi = new BufferedImage(a.width, a.height, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h.height; y++) {
				byte[] row = h.data.getByteArray((long) y * h.bytes_per_line, h.width * bytes);
				for (int i = 0; i < h.width; i++) {
					long px = 0;
					for (int k = 0; k < bytes; k++) {
						int b = row[i * bytes + k] & 0xff;
						px = lsb ? px | ((long) b << (8 * k)) : (px << 8) | b;
					}
					bi.setRGB(x0 + i, y0 + y, channel(px, rm) << 16 | channel(px, gm) << 8 | channel(px, bm));
				}
			}
			return bi;
		} finally {
			x.XDestroyImage(xi);
		}
	}

	/**
	 * Scales a masked channel to 0..255: wider channels keep their top 8 bits, narrower ones are
	 * stretched, e.g. 16 under mask 0xF800 (5 bits) gives 16 * 255 / 31 = 131.
	 */
	private static int channel(long px, long mask) {
		int bits = Long.bitCount(mask);
		long v = (px & mask) >>> Long.numberOfTrailingZeros(mask);
		return (int) (bits >= 8 ? v >>> (bits - 8) : v * 255 / ((1L << bits) - 1));
	}
}
