package se.brabevan.ex.plugin.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Call order: StartNewDocument, then for each page StartNewPage, the drawing calls and
 * FinishCurrentPage, then SaveDocument once. The drawing methods use currentPage without a check,
 * so calling them before StartNewPage throws.
 */
public final class PdfGenerator {
    private static final String LOG_TAG = "PdfGenerator";
    private int pageHeight;
    private int scaledHeight;
    private int scaledWidth;
    private int pageWidth;
    private BitmapFactory.Options bitmapOptions;
    /**
     * One Paint is shared by all drawing calls. Each call's color and AddText's text size carry
     * over into later calls, while DrawLine restores only stroke width and style.
     */
    private Paint paint = new Paint();
    private String documentPath;
    private PdfDocument.Page currentPage;
    private PdfDocument document;

    public void StartNewDocument(String filePath, int pageWidth, int pageHeight) {
        // Create new doc and set bitmap decoding options
        documentPath = filePath;

        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;

        document = new PdfDocument();

        bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    public void StartNewPage(int pageNumber) {
        // Create the new Page with the provided number and dimensions
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
        // Open page for drawing
        currentPage = document.startPage(pageInfo);
    }

    public void AddPicture(String path, int x, int y, int width, int height) {
        // Draw image to page, scaled into the target rectangle
        Canvas canvas = currentPage.getCanvas();

        // Create the Bitmap using the selected options
        Bitmap thumbnail = BitmapFactory.decodeFile(path, bitmapOptions);

        // Draw Image
        RectF sizeRect = GetScaledDrawingArea(thumbnail, x, y, width, height);

        // Downscale very large images to twice the drawn size
        if (thumbnail.getWidth() > pageWidth * 2) {
            // Triggers when the bitmap is wider than twice the page width, not the drawn width. It
            // resamples to twice the target rectangle without filtering, e.g. a 4000px image drawn
            // at 300x200 becomes 600x400. sizeRect keeps its value because the aspect ratio is
            // unchanged.
            thumbnail = Bitmap.createScaledBitmap(thumbnail, (int) (sizeRect.width() * 2f), (int) (sizeRect.height() * 2f), false);
        }

        // An unreadable path makes decodeFile return null, so the calls above already throw before
        // this point.
        canvas.drawBitmap(thumbnail, GetRectFromBitmap(thumbnail), sizeRect, paint);
    }

    public void AddPictureBottomRight(String path, int bottomRightX, int bottomRightY, int targetMaxWidth, int targetMaxHeight) {
        // Draw image to page, anchored at its bottom right corner
        Canvas canvas = currentPage.getCanvas();
        // Create the Bitmap using the selected options
        Bitmap thumbnail = BitmapFactory.decodeFile(path, bitmapOptions);

        // Fit the image size into the target size, keeping the aspect ratio
        float ar = (float) thumbnail.getWidth() / thumbnail.getHeight();
        float thumbnailW;
        float thumbnailH;

        // Same fit as GetScaledDrawingArea, used here only to find the top-left corner. E.g. a
        // 400x400 image in a 200x100 box: 2 > 1, so the height is 100, the width is 100, and the
        // corner is (bottomRightX-100, bottomRightY-100).
        if ((float) targetMaxWidth / targetMaxHeight > ar) {

            if (targetMaxHeight < thumbnail.getHeight()) {
                thumbnailH = targetMaxHeight;
            } else {
                thumbnailH = thumbnail.getHeight();
            }

            thumbnailW = thumbnailH * ar;

        } else {

            if (targetMaxWidth < thumbnail.getWidth()) {
                thumbnailW = targetMaxWidth;
            } else {
                thumbnailW = thumbnail.getWidth();
            }

            thumbnailH = thumbnailW / ar;

        }

        // Top left corner of the drawn rectangle, worked out from bottomRightX and bottomRightY
        int topLeftX = bottomRightX - (int) thumbnailW;
        // The int casts truncate, so the right and bottom edges can overshoot the anchor by under
        // a pixel, e.g. width 133.3 gives a right edge at bottomRightX+0.3.
        int topLeftY = bottomRightY - (int) thumbnailH;

        // Draw Image
        RectF sizeRect = GetScaledDrawingArea(thumbnail, topLeftX, topLeftY, targetMaxWidth, targetMaxHeight);

        canvas.drawBitmap(thumbnail, GetRectFromBitmap(thumbnail), sizeRect, paint);

    }

    public void DrawLine(float startX, float startY, float endX, float endY, int width, int rgba) {
        // Draw a line, restoring the paint's stroke width and style afterwards
        Canvas canvas = currentPage.getCanvas();

        // Style and width are saved and restored because the Paint is shared with the other
        // drawing calls.
        Paint.Style originalStyle = paint.getStyle();
        paint.setStyle(Paint.Style.STROKE);
        float originalWidth = paint.getStrokeWidth();

        paint.setStrokeWidth(width);
        // Subtracting 0x1000000 lowers the top byte of the packed value by one, e.g. 0xFF336699
        // becomes 0xFE336699.
        paint.setColor(rgba - 0x1000000);
        canvas.drawLine(startX, startY, endX, endY, paint);
        paint.setStrokeWidth(originalWidth);
        paint.setStyle(originalStyle);
    }

    public void AddText(String text, int x, int y, int fontSize, int rgba) {
        // Just draw text to page with paint
        paint.setTextSize(fontSize);

        Canvas canvas = currentPage.getCanvas();

        paint.setColor(rgba - 0x1000000);
        // The y coordinate is the text baseline, not the top of the text.
        canvas.drawText(text, x, y, paint);
    }

    public void FinishCurrentPage() {
        // Close current page
        document.finishPage(currentPage);
    }

    public void SaveDocument() {
        // Write out and close
        try {

            File f = new File(documentPath);
            try (BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(f))) {
                document.writeTo(fout);
            }
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "Failed to open file for writing", e);
        } catch (IOException ioException) {
            Log.e(LOG_TAG, "Exception while writing to PDF", ioException);
        } finally {
            // The document is closed even when writing fails, so any further use needs a new
            // StartNewDocument.
            document.close();
        }
    }

    /**
     * First pass reads only the bounds. The sample size is ceil(source / target * 1.5) per side,
     * and the larger of the two is used. E.g. 3000x2000 into 600x400 gives 8, roughly 375x250. If
     * both values are at most 1, the image decodes at full size.
     */
    Bitmap decodeSampledBitmap(String file, int width, int height) {
        BitmapFactory.Options bitopt = new BitmapFactory.Options();
        bitopt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, bitopt);
        int h = (int) Math.ceil(bitopt.outHeight / (float) height * 1.5F);
        int w = (int) Math.ceil(bitopt.outWidth / (float) width * 1.5F);

        if (h > 1 || w > 1) {
            if (h > w) {
                bitopt.inSampleSize = h;
            } else {
                bitopt.inSampleSize = w;
            }
        }

        bitopt.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, bitopt);
    }

    private RectF GetScaledDrawingArea(@NonNull Bitmap sizeBitmap, int topLeftX, int topLeftY, int width, int height) {
        // Fit the bitmap into the width x height rectangle, keeping its aspect ratio and never enlarging it
        float ar = (float) sizeBitmap.getWidth() / sizeBitmap.getHeight();

        float thumbnailW;
        float thumbnailH;

        // If the box is wider than the bitmap's ratio, height is the limit, otherwise width. E.g.
        // an 800x400 bitmap in a 300x300 box becomes 300x150, and a 100x50 bitmap stays 100x50
        // because it is never enlarged.
        if ((float) width / height > ar) {

            if (height < sizeBitmap.getHeight()) {
                thumbnailH = height;
            } else {
                thumbnailH = sizeBitmap.getHeight();
            }

            thumbnailW = thumbnailH * ar;

        } else {

            if (width < sizeBitmap.getWidth()) {
                thumbnailW = width;
            } else {
                thumbnailW = sizeBitmap.getWidth();
            }

            thumbnailH = thumbnailW / ar;

        }

        return new RectF(
                topLeftX,
                topLeftY,
                topLeftX + thumbnailW,
                topLeftY + thumbnailH
        );

    }

    private static Rect GetRectFromBitmap(@NonNull Bitmap bitmap) {
        // The source rectangle covers the whole bitmap, so drawBitmap scales all of it into the
        // target rectangle.
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
