/*
 * Drives one PdfGenerator through start, draw, finish and save, and checks each drawing on
 * Robolectric's page canvas and in the saved file. ShadowPdfDocument writes a PDF whose page
 * content lists each drawing as a line of text, so saved() reads the file back as ISO-8859-1 and
 * the tests search it. setUp opens a 600 by 800 document with page 1 already started, so each test
 * draws at once and saved() finishes that page before saving. Private fields are read by
 * reflection to reach the open page and the shared paint.
 */
package se.brabevan.ex.plugin.pdf;

import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PdfGeneratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PdfGenerator pdf = new PdfGenerator();
    private File file;

    @Before
    public void setUp() throws Exception {
        // TemporaryFolder gives every test its own folder, which is deleted afterwards.
        file = new File(folder.getRoot(), "report.pdf");
        pdf.StartNewDocument(file.getPath(), 600, 800);
        pdf.StartNewPage(1);
    }

    private ShadowCanvas canvas() {
        // The open page's canvas records every drawing call for the assertions.
        PdfDocument.Page page = ReflectionHelpers.getField(pdf, "currentPage");
        return shadowOf(page.getCanvas());
    }

    private Paint paint() {
        return ReflectionHelpers.getField(pdf, "paint");
    }

    private String picture(int width, int height) throws Exception {
        File png = folder.newFile(width + "x" + height + ".png");
        // An all-black RGB PNG of the given size, written to the temporary folder.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.getPath();
    }

    private String saved() throws Exception {
        pdf.FinishCurrentPage();
        pdf.SaveDocument();
        // ISO-8859-1 maps each byte to one char, the same encoding the PDF was written with.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void pagesAreSavedAsAPdfOfThatSize() throws Exception {
        pdf.FinishCurrentPage();
        pdf.StartNewPage(2);
        // The document is read from the field before saved() runs.
        PdfDocument document = ReflectionHelpers.getField(pdf, "document");
        String saved = saved();

        List<PdfDocument.PageInfo> pages = document.getPages();
        assertEquals(2, pages.size());
        assertEquals(2, pages.get(1).getPageNumber());
        assertEquals(600, pages.get(1).getPageWidth());
        assertEquals(800, pages.get(1).getPageHeight());
        assertTrue(saved.startsWith("%PDF-"));
        // The pages tree lists how many pages were finished.
        assertTrue(saved.contains("/Count 2"));
    }

    @Test
    public void addTextDrawsAtTheBaselineInSizeAndColour() {
        // In AddText, x is 40 and y is 100, the text's baseline; 14 is the size, and the colour is
        // an ARGB int.
        pdf.AddText("Total", 40, 100, 14, 0xFF336699);

        ShadowCanvas.TextHistoryEvent text = canvas().getDrawnTextEvent(0);
        assertEquals("Total", text.text);
        assertEquals(40f, text.x, 0f);
        assertEquals(100f, text.y, 0f);
        assertEquals(14f, text.paint.getTextSize(), 0f);
        assertEquals(0xFE336699, text.paint.getColor());
    }

    @Test
    public void drawLineRestoresTheSharedPaint() throws Exception {
        pdf.DrawLine(10, 20, 300, 20, 3, 0xFF000000);

        ShadowCanvas.LinePaintHistoryEvent line = canvas().getDrawnLine(0);
        assertEquals(10f, line.startX, 0f);
        assertEquals(300f, line.stopX, 0f);
        // DrawLine sets stroke width and style on the paint shared by all drawing and puts them
        // back afterwards, so later text is not drawn with the line's stroke.
        assertEquals(0f, paint().getStrokeWidth(), 0f);
        assertEquals(Paint.Style.FILL, paint().getStyle());
        // The width and colour in force while the line was drawn.
        assertTrue(saved().contains("width 3.0 colour #fe000000"));
    }

    @Test
    public void addPictureFitsTheBoxWithoutEnlarging() throws Exception {
        // 800x400 in a 300x300 box scales by min(300/800, 300/400) = 0.375 to 300x150, ending at
        // (310, 170); 100x50 would need scale 3, so it stays 100x50.
        pdf.AddPicture(picture(800, 400), 10, 20, 300, 300);
        pdf.AddPicture(picture(100, 50), 10, 20, 300, 300);
        // Wider than twice the page: resampled to twice the drawn size first.
        pdf.AddPicture(picture(1300, 100), 0, 0, 325, 300);

        String saved = saved();
        // The parentheses are escaped with a backslash because the saved content stream escapes
        // them inside PDF strings.
        assertTrue(saved.contains("picture 800x400 at \\(10.0, 20.0\\) to \\(310.0, 170.0\\)"));
        assertTrue(saved.contains("picture 100x50 at \\(10.0, 20.0\\) to \\(110.0, 70.0\\)"));
        // 1300 is more than twice the 600 page width; scale 325/1300 = 0.25 draws 325x25, and the
        // bitmap is resampled to twice that, 650x50.
        assertTrue(saved.contains("picture 650x50 at \\(0.0, 0.0\\) to \\(325.0, 25.0\\)"));
    }

    @Test
    public void addPictureBottomRightIsAnchoredAtItsCorner() throws Exception {
        // A 400x400 picture in a 200x100 box scales by 0.25 to 100x100, placed so that its
        // bottom-right corner is (500, 700) and its top-left is (400, 600).
        pdf.AddPictureBottomRight(picture(400, 400), 500, 700, 200, 100);

        assertTrue(saved().contains("picture 400x400 at \\(400.0, 600.0\\) to \\(500.0, 700.0\\)"));
    }

    @Test
    public void saveToAMissingFolderIsLoggedNotThrown() {
        file = new File(folder.getRoot(), "missing/report.pdf");
        pdf.StartNewDocument(file.getPath(), 600, 800);
        pdf.StartNewPage(1);
        pdf.FinishCurrentPage();
        // The folder named missing does not exist, so the write fails; the test checks that
        // nothing is thrown and no file appears.
        pdf.SaveDocument();
        assertFalse(file.exists());
    }
}
