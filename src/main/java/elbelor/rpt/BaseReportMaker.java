/*
 * Lays out a report tree of RMItem and publishes it as plain text or as a PDF. Subclasses supply
 * the analysis and item-building steps; Clear replaces the root and runs AnalyzeData.
 * PublishClipboard walks the tree recursively into indented text. PublishPDF hands the same tree
 * to the inner Pdf class, which moves a y cursor down the page and starts a new page when the next
 * line, row or image would cross the bottom margin. The showBound and showImage flags and MidFont
 * are read while drawing.
 */
package elbelor.rpt;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.HPos;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;

import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.FontMapping;
import org.apache.pdfbox.pdmodel.font.FontMappers;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a report as a tree of RMItem (makeReport, after Clear) and publishes it as text to the
 * clipboard or as an A4 PDF. The PDF ends each page with the state of the digital signature.
 */
public abstract class BaseReportMaker {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/** Korean fonts first; the font mapper falls back to any TrueType font of the system. */
	static final String[] PDF_FONTS = { "MalgunGothic", "NanumGothic", "DejaVuSans" };
	/**
	 * Sizes are in PDF points: MARGIN is kept on every side, INDENT_STEP is added per indent
	 * level, LINE times a font size gives a line height, IMG_MAX_H caps a row of images, and GAP
	 * separates cells and images.
	 */
	static final float MARGIN = 40, INDENT_STEP = 8, LINE = 1.35f, IMG_MAX_H = 220, GAP = 6;

	/**
	 * showBound frames each PDF page; showImage draws the images of LABEL and CONTEXT items, which
	 * only the PDF output ever does.
	 */
	protected BooleanProperty showBound = new SimpleBooleanProperty(false);
	protected BooleanProperty showImage = new SimpleBooleanProperty(false);
	protected BooleanProperty showEmptystring = new SimpleBooleanProperty(false);
	protected RMItem report = new RMItem(RMItem.Type.CONTAINER, "report");
	protected Font TitleFont = Font.font("System", FontWeight.BOLD, 20);
	protected Font MidFont = Font.font("System", 11);

	protected abstract void AnalyzeData();
	protected abstract RMItem MakeHeader();
	protected abstract RMItem MakeBreastImage();
	protected abstract void makeReport();

	/** A new, empty report tree; the data is analyzed again. */
	public void Clear() {
		// The tree is replaced before AnalyzeData runs, so the analysis sees an empty tree.
		report = new RMItem(RMItem.Type.CONTAINER, "report");
		AnalyzeData();
	}

	/** Removes the last item of the tree when it is a BLANK; true when one was removed. */
	protected boolean removeLastBlank(RMItem item) {
		// The search follows only the last child at each level: for a root [A, C[x, BLANK]], C's
		// trailing BLANK is removed.
		if (item == null || item.getChildren().isEmpty()) return false;
		List<RMItem> cs = item.getChildren();
		RMItem last = cs.get(cs.size() - 1);
		if (last.getType() == RMItem.Type.BLANK) {
			cs.remove(cs.size() - 1);
			return true;
		}
		return removeLastBlank(last);
	}

	/** The report as plain text on the clipboard (FX thread). */
	public boolean PublishClipboard() {
		StringBuilder sb = new StringBuilder();
		appendText(sb, report);
		ClipboardContent cc = new ClipboardContent();
		// stripTrailing drops the newlines that trailing BLANK items add; the result is whether
		// the clipboard took the content.
		cc.putString(sb.toString().stripTrailing());
		return Clipboard.getSystemClipboard().setContent(cc);
	}

	private void appendText(StringBuilder sb, RMItem it) {
		// Two spaces per indent level of this item only; a container's indent is not passed on to
		// its children here, unlike in the PDF.
		String ind = " ".repeat(it.indent.get() * 2);
		switch (it.getType()) {
		case BLANK: sb.append("\n"); break;
		case LABEL:
		case CONTEXT:
			// Empty texts add nothing, not even an empty line, and continuation lines get the same
			// indent.
			if (!text(it).isEmpty()) sb.append(ind).append(text(it).replace("\n", "\n" + ind)).append("\n");
			break;
		case TABLE_COL4:
		case COLUMN_2:
			int n = it.getType() == RMItem.Type.TABLE_COL4 ? 2 : 1;	// label/value pairs a row
			List<RMItem> cs = it.getChildren();
			// Children are read as label/value pairs: an even index is followed directly by its
			// value, an odd one by four spaces. A TABLE_COL4 with [L1, V1, L2, V2, L3] gives "L1V1
			// L2V2" and then "L3".
			for (int i = 0; i < cs.size(); i += 2 * n) {
				StringBuilder row = new StringBuilder();
				for (int j = i; j < Math.min(i + 2 * n, cs.size()); j++)
					row.append(text(cs.get(j))).append(j % 2 == 0 ? "" : "    ");
				sb.append(row.toString().stripTrailing()).append("\n");
			}
			break;
		default:
			for (RMItem c : it.getChildren()) appendText(sb, c);
		}
	}

	private static String text(RMItem it) {
		// CRLF and CR become LF, so the split on "\n" in wrap and the indent replace see every
		// line break.
		return it.text.get() == null ? "" : it.text.get().replace("\r\n", "\n").replace('\r', '\n');
	}

	// ---------------------------------------------------------------- PDF

	/** Writes the report to an A4 PDF at path, making its folder; false on failure. */
	public boolean PublishPDF(String path, Enums.DigitalCertification certification) {
		// The document is closed on every path; any exception is logged and reported as false.
		try (PDDocument doc = new PDDocument()) {
			File f = new File(path);
			if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
			Pdf pdf = new Pdf(doc, loadFont(doc), certification);
			// close ends the last page's content stream, which must happen before the document is
			// saved.
			pdf.item(report, MARGIN);
			pdf.close();
			doc.save(f);
			return true;
		}
		catch (Exception e) {
			log.warn("PublishPDF {} failed", path, e);
			return false;
		}
	}

	/**
	 * Names are tried in order until one maps to a real font; if all of them map to fallbacks, the
	 * last fallback is used. The true argument embeds only the glyphs used.
	 */
	private PDFont loadFont(PDDocument doc) throws IOException {
		FontMapping<TrueTypeFont> m = null;
		for (String name : PDF_FONTS) {
			m = FontMappers.instance().getTrueTypeFont(name, null);
			if (m != null && !m.isFallback()) break;
		}
		return PDType0Font.load(doc, m.getFont(), true);
	}

	/** Lays the tree out top-down on A4 pages. */
	private class Pdf {
		final PDDocument doc;
		final PDFont font;
		final Enums.DigitalCertification cert;
		final PDRectangle box = PDRectangle.A4;
		PDPageContentStream cs;
		/**
		 * y is the top of the free space on the current page; it only decreases until newPage
		 * resets it to the height minus MARGIN.
		 */
		float y;

		Pdf(PDDocument doc, PDFont font, Enums.DigitalCertification cert) throws IOException {
			this.doc = doc;
			this.font = font;
			this.cert = cert;
			// Opening the first page here means cs is set before anything is drawn.
			newPage();
		}

		float right() { return box.getWidth() - MARGIN; }
		float size(RMItem it) { return (float) (it.font.get() != null ? it.font.get().getSize() : MidFont.getSize()); }

		void newPage() throws IOException {
			// The footer is drawn at 40 / 2 + 6 = 26 points from the bottom, below the 40-point
			// limit that need keeps content above, so the two never overlap.
			close();
			PDPage page = new PDPage(box);
			doc.addPage(page);
			cs = new PDPageContentStream(doc, page);
			y = box.getHeight() - MARGIN;
			if (showBound.get()) {
				// The frame sits half a margin inside the page: from (20, 20), 40 points narrower
				// and shorter than A4.
				cs.addRect(MARGIN / 2, MARGIN / 2, box.getWidth() - MARGIN, box.getHeight() - MARGIN);
				cs.stroke();
			}
			String sign = cert == Enums.DigitalCertification.verified ? "Digital signature : verified"
					: cert == Enums.DigitalCertification.doctored ? "Digital signature : invalid, the report was changed after signing"
					: "Digital signature : none";
			show(sign, MARGIN, MARGIN / 2 + 6, 8);
		}

		void close() throws IOException {
			if (cs != null) cs.close();
			cs = null;
		}

		void need(float h) throws IOException {
			if (y - h < MARGIN) newPage();
		}

		void item(RMItem it, float x) throws IOException {
			// x is passed down to the children, so indents add up along the tree.
			x += it.indent.get() * INDENT_STEP;
			switch (it.getType()) {
			case BLANK:
				// A BLANK only moves the cursor by one MidFont line; it draws nothing and never
				// starts a page.
				y -= (float) MidFont.getSize() * LINE;
				break;
			case LABEL:
			case CONTEXT:
				text(it, x, right() - x);
				if (showImage.get()) images(it.getImages(), x);
				break;
			case TABLE_COL4:
				row(it, x, new float[] { .2f, .3f, .2f, .3f });
				break;
			case COLUMN_2:
				row(it, x, new float[] { .25f, .75f });
				break;
			default:
				for (RMItem c : it.getChildren()) item(c, x);
			}
		}

		/** children in rows of widths.length cells, each cell wrapped to its share of the width */
		void row(RMItem it, float x, float[] widths) throws IOException {
			List<RMItem> kids = it.getChildren();
			float w = right() - x;
			for (int i = 0; i < kids.size(); i += widths.length) {
				// A row is at least two MidFont lines high, or as high as its tallest wrapped
				// cell, measured with the same widths used for drawing.
				float rh = (float) MidFont.getSize() * LINE * 2;
				for (int j = 0; j < widths.length && i + j < kids.size(); j++) {
					RMItem k = kids.get(i + j);
					rh = Math.max(rh, wrap(BaseReportMaker.text(k), size(k), w * widths[j] - GAP).size() * size(k) * LINE);
				}
				// Capping at the printable height keeps a row taller than a page from breaking
				// again on a fresh page and leaving it empty; the lines inside a cell still break
				// pages one by one.
				need(Math.min(rh, box.getHeight() - 2 * MARGIN));
				// Every cell starts at the row's top, and the cursor ends at the lowest cell
				// bottom, so the next row clears the longest cell.
				float top = y, low = y, cx = x;
				for (int j = 0; j < widths.length && i + j < kids.size(); j++) {
					y = top;
					text(kids.get(i + j), cx, w * widths[j] - GAP);
					low = Math.min(low, y);
					cx += w * widths[j];
				}
				y = low;
			}
		}

		void text(RMItem it, float x, float w) throws IOException {
			// At size 11 a line is 11 * 1.35 = 14.85 points high.
			float sz = size(it), lh = sz * LINE;
			for (String line : wrap(BaseReportMaker.text(it), sz, w)) {
				need(lh);
				y -= lh;
				float lx = x;
				HPos hp = it.align.get() == null ? HPos.LEFT : it.align.get().getHpos();
				if (hp == HPos.CENTER) lx = x + (w - width(line, sz)) / 2;
				else if (hp == HPos.RIGHT) lx = x + w - width(line, sz);
				// The baseline is the line's top minus the font size: from y = 800, y becomes
				// 785.15 and the text is drawn at 789.
				show(line, lx, y + lh - sz, sz);
			}
		}

		void images(List<DicomImage> imgs, float x) throws IOException {
			// Images go two to a row, each cell half the width left after one GAP.
			float w = (right() - x - GAP) / 2;
			for (int i = 0; i < imgs.size(); i += 2) {
				float h = 0;
				for (int j = i; j < Math.min(i + 2, imgs.size()); j++) {
					BufferedImage bi = imgs.get(j).getBi();
					// A row's height is the tallest image scaled to the cell width, capped: a
					// 512x512 image in a 250-point cell gives 250, capped to 220.
					h = Math.max(h, Math.min(IMG_MAX_H, w * bi.getHeight() / bi.getWidth()));
				}
				need(h + GAP);
				y -= h + GAP;
				for (int j = i; j < Math.min(i + 2, imgs.size()); j++) {
					BufferedImage bi = imgs.get(j).getBi();
					// One scale for both axes keeps the aspect ratio while fitting the cell width
					// and the row height.
					float s = Math.min(w / bi.getWidth(), h / bi.getHeight());
					PDImageXObject xo = LosslessFactory.createFromImage(doc, bi);
					cs.drawImage(xo, x + (j - i) * (w + GAP), y, bi.getWidth() * s, bi.getHeight() * s);
				}
			}
		}

		void show(String s, float x, float yb, float sz) throws IOException {
			cs.beginText();
			cs.setFont(font, sz);
			cs.newLineAtOffset(x, yb);
			// Characters are filtered first because showText throws on one the font cannot encode.
			cs.showText(printable(s));
			cs.endText();
		}

		float width(String s, float sz) throws IOException {
			// Font widths are in thousandths of the font size.
			return font.getStringWidth(printable(s)) / 1000 * sz;
		}

		/** characters the font lacks become '?' */
		String printable(String s) {
			StringBuilder sb = new StringBuilder();
			s.codePoints().forEach(cp -> {
				String c = new String(Character.toChars(cp));
				try {
					font.encode(c);
					sb.append(c);
				}
				catch (Exception e) {
					// Whitespace the font lacks, such as a tab, becomes a space so words stay
					// apart.
					sb.append(Character.isWhitespace(cp) ? " " : "?");
				}
			});
			return sb.toString();
		}

		/** lines of s no wider than w, broken at spaces where possible */
		List<String> wrap(String s, float sz, float w) throws IOException {
			List<String> out = new ArrayList<>();
			for (String para : s.split("\n", -1)) {
				String cur = "";
				// Splitting after each space keeps the space with its word, so widths include it;
				// each line is stripped when it is emitted.
				for (String word : para.split("(?<= )")) {
					if (!cur.isEmpty() && width(cur + word, sz) > w) {
						out.add(cur.stripTrailing());
						cur = "";
					}
					// A word too wide on its own is cut into the longest prefixes that fit, each
					// at least one character, and the rest goes on to the next line.
					while (width(word, sz) > w && word.length() > 1) {	// a word longer than the line
						int n = word.length() - 1;
						while (n > 1 && width(word.substring(0, n), sz) > w) n--;
						out.add(word.substring(0, n));
						word = word.substring(n);
					}
					cur += word;
				}
				out.add(cur.stripTrailing());
			}
			// An empty text would still split into one empty line and take up a line of height, so
			// it yields no lines at all.
			if (s.isEmpty()) out.clear();
			return out;
		}
	}
}
