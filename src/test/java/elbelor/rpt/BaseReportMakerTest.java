package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Enums;

/** PublishPDF writes the report tree, reading included, with the signature state. */
class BaseReportMakerTest {
	@TempDir Path dir;

	@Test
	void pdfHoldsTheReadingAndSignatureState() throws Exception {
		BaseReportMaker maker = new BaseReportMaker() {
			@Override protected void AnalyzeData() {}
			@Override protected RMItem MakeBreastImage() { return null; }
			@Override protected RMItem MakeHeader() {
				RMItem title = new RMItem(RMItem.Type.LABEL, "title");
				title.text.set("Report");
				title.font.set(TitleFont);
				return title;
			}
			@Override protected void makeReport() {
				report.addChild(MakeHeader());
				RMItem table = new RMItem(RMItem.Type.COLUMN_2, "reading");
				RMItem label = new RMItem(RMItem.Type.LABEL, "label");
				label.text.set("Reading : ");
				RMItem reading = new RMItem(RMItem.Type.CONTEXT, "text");
				reading.text.set("Liver is normal in size.\r\nNo focal lesion.");
				table.addChild(label);
				table.addChild(reading);
				report.addValidChild(table, false);
				report.addChild(new RMItem(RMItem.Type.BLANK, ""));
				while (removeLastBlank(report)) {}
			}
		};
		maker.Clear();
		maker.makeReport();
		File pdf = dir.resolve("sub").resolve("report.pdf").toFile();
		assertTrue(maker.PublishPDF(pdf.getPath(), Enums.DigitalCertification.verified));

		try (PDDocument doc = PDDocument.load(pdf)) {
			String text = new PDFTextStripper().getText(doc);
			assertTrue(text.contains("Liver is normal in size."), text);
			assertTrue(text.contains("No focal lesion."), text);
			assertTrue(text.contains("verified"), text);
		}
	}
}
