/*
 * Host stand-in (a Robolectric shadow) for Android's PDF renderer behind PdfDocument, which
 * Robolectric lacks: each page is drawn on a real bitmap canvas (Robolectric's NATIVE graphics),
 * and writeTo hands the pages to PDFBox, which writes a real PDF with one image a page, each page
 * of the size that the code asked for.
 */
package com.dalmetro.weighing.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** Pixels per point, so that small print stays legible in the page images. */
    private static final int SCALE = 2;

    private final List<PdfDocument.PageInfo> pageInfos = new ArrayList<>();
    private final List<Bitmap> pages = new ArrayList<>();

    /** Skips the native document, which Robolectric lacks, and the close guard opened for it. */
    @Implementation
    protected void __constructor__() {
    }

    /**
     * Unlike Android, starting a page while one is unfinished, or after close, does not throw
     * here.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        Bitmap bitmap = Bitmap.createBitmap(pageInfo.getPageWidth() * SCALE,
                pageInfo.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(SCALE, SCALE);
        pageInfos.add(pageInfo);
        pages.add(bitmap);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    /**
     * Pages are written as images, not as the vector content Android writes.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (int index = 0; index < pages.size(); index++) {
                PdfDocument.PageInfo info = pageInfos.get(index);
                PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
                pdf.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(LosslessFactory.createFromImage(pdf, image(pages.get(index))),
                            0, 0, info.getPageWidth(), info.getPageHeight());
                }
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void close() {
    }

    private static BufferedImage image(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }
}
