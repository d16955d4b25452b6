/*
 * Stand-in for Android's PDF renderer, which Robolectric lacks: a shadow of PdfDocument's native
 * methods, for the tests and the example. PdfDocument's own Java code runs the pages on
 * Robolectric's canvas; writeTo writes a PDF page for each finished page that lists as lines of
 * text what was drawn on it, instead of rendering it.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject
    private PdfDocument realDocument;

    /** The open page's text lines, and each finished page as {MediaBox, content stream}. */
    private StringBuilder lines = new StringBuilder();
    private final List<String[]> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        // A handle that Robolectric's canvas knows, so that the page's canvas can release it.
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        List<PdfDocument.PageInfo> infos = realDocument.getPages();
        PdfDocument.PageInfo info = infos.get(infos.size() - 1);
        pages.add(new String[]{"0 0 " + info.getPageWidth() + " " + info.getPageHeight(),
                "BT /F1 8 Tf 10 TL 10 " + (info.getPageHeight() - 15) + " Td\n" + lines + "ET"});
        lines = new StringBuilder();
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (String[] page : pages) {
            kids.append(objects.size() + 1).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [" + page[0]
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (objects.size() + 2) + " 0 R >>");
            objects.add("<< /Length " + page[1].length() + " >>\nstream\n" + page[1] + "\nendstream");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    @Implementation
    protected void nativeClose(long document) {
    }

    /**
     * Robolectric's canvas for a PdfDocument page, that also hands each drawing, with the paint's
     * values at that moment, to the page's document as a line of text.
     */
    @Implements(className = "android.graphics.pdf.PdfDocument$PdfCanvas", isInAndroidSdk = false)
    public static class ShadowPdfCanvas extends ShadowLegacyCanvas {

        private void record(String format, Object... args) {
            String line = String.format(Locale.ROOT, format, args);
            ShadowPdfDocument document = Shadow.extract(ReflectionHelpers.getField(realCanvas, "this$0"));
            document.lines.append('(').append(line.replaceAll("[()\\\\]", "\\\\$0")).append(") Tj T*\n");
        }

        @Override
        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            record("text \"%s\" at (%s, %s) size %s colour #%08x", text, x, y, paint.getTextSize(), paint.getColor());
            super.drawText(text, x, y, paint);
        }

        @Override
        @Implementation
        protected void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            record("line (%s, %s) to (%s, %s) width %s colour #%08x",
                    startX, startY, stopX, stopY, paint.getStrokeWidth(), paint.getColor());
            super.drawLine(startX, startY, stopX, stopY, paint);
        }

        @Override
        @Implementation
        protected void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            record("picture %dx%d at (%s, %s) to (%s, %s)",
                    bitmap.getWidth(), bitmap.getHeight(), dst.left, dst.top, dst.right, dst.bottom);
            super.drawBitmap(bitmap, src, dst, paint);
        }
    }
}
