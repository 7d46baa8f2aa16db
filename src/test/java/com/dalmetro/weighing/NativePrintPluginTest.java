/*
 * Drives NativePrint's printHtml, savePdf, openPdf, sharePdf and deletePdf through the bridge and
 * checks their results against Robolectric shadows. ShadowPrintService records each print job with
 * its title and attributes. ShadowPdfDocument draws each page onto a bitmap and writes a real PDF,
 * which PDFBox reads back here. Saved PDFs are expected in the app's files/pdfs folder and behind
 * a file provider URI. The open, share and delete tests first save a PDF, then pass the URI or
 * display name from that result.
 */
package com.dalmetro.weighing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;

import com.dalmetro.weighing.host.Host;
import com.dalmetro.weighing.host.ShadowPrintService;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativePrintPluginTest {
    private MainActivity activity;
    private File pdfs;

    @Before
    public void launch() {
        activity = Host.launch();
        // This is the folder where savedPages and the delete test expect savePdf to have written
        // the file.
        pdfs = new File(activity.getFilesDir(), "pdfs");
    }

    private Host.Result call(String method, JSObject options) throws Exception {
        return Host.call(activity, "NativePrint", method, options);
    }

    private Host.Result save(String key, Object content) throws Exception {
        // Every save uses the same title; the content goes under whichever key (report, text or
        // html) the test picks.
        return call("savePdf", new JSObject().put("title", "过磅记录单").put(key, content));
    }

    /** Checks the result shape and file of a saved PDF, and gives its page count. */
    private int savedPages(Host.Result result) throws Exception {
        String displayName = result.data.getString("displayName");
        Uri uri = Uri.parse(result.data.getString("uri"));
        assertTrue(result.data.getBoolean("saved"));
        // The display name is percent-encoded in the URI, so a name with non-ASCII characters
        // still matches the provider path.
        assertEquals("content://com.dalmetro.weighing.dual.fileprovider/pdfs/" + Uri.encode(displayName),
                uri.toString());
        assertTrue(new File(pdfs, displayName).isFile());
        // Reading through the ContentResolver checks that the provider serves the file, and
        // loading it with PDFBox checks that a whole PDF was written.
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             PDDocument pdf = Loader.loadPDF(in.readAllBytes())) {
            // 595 by 842 points is A4. The shadow gives each PDF page the size the plugin asked
            // for, so this checks the plugin's page size, on the first page only.
            assertEquals(595, pdf.getPage(0).getMediaBox().getWidth(), 0.01);
            assertEquals(842, pdf.getPage(0).getMediaBox().getHeight(), 0.01);
            return pdf.getNumberOfPages();
        }
    }

    private static ShadowPrintService.Job lastPrintJob() {
        // The shadow's job list is static and keeps jobs from earlier calls, so the last entry is
        // the one this test just made.
        return ShadowPrintService.jobs().get(ShadowPrintService.jobs().size() - 1);
    }

    private static JSONObject report(int items) throws Exception {
        // Each row is one item; report(2) fits on one page and report(40) needs more than one.
        JSONArray rows = new JSONArray();
        for (int index = 0; index < items; index++) {
            rows.put(new JSONObject().put("name", "带鱼 " + index).put("count", 1).put("net", 200));
        }
        return new JSONObject().put("title", "过磅记录单").put("count", items).put("items", rows);
    }

    @Test
    public void printHtmlHandsTheTitledPageToThePrintServiceAsA4Colour() throws Exception {
        // The title is padded with spaces; both the result and the job must carry it trimmed.
        Host.Result result = call("printHtml", new JSObject().put("html", "<p>净重</p>").put("title", " 结算 "));

        assertTrue(result.data.getBoolean("opened"));
        assertEquals("结算", result.data.getString("title"));
        ShadowPrintService.Job job = lastPrintJob();
        assertEquals("结算", job.title);
        assertEquals(PrintAttributes.MediaSize.ISO_A4, job.attributes.getMediaSize());
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, job.attributes.getColorMode());
    }

    @Test
    public void printHtmlNamesAnUntitledJob() throws Exception {
        // A blank title counts as none, so the job gets the plugin's default name.
        call("printHtml", new JSObject().put("html", "<p>净重</p>").put("title", "  "));

        assertEquals("鱼亦称结算单", lastPrintJob().title);
    }

    @Test
    public void printHtmlWaitsWhileAReportIsBeingSaved() throws Exception {
        AtomicBoolean saveSettled = new AtomicBoolean();
        // This call skips Host.call's wait, so printHtml arrives while the save is still pending.
        // The callback only records that the save has settled.
        activity.getBridge().callPluginMethod("NativePrint", "savePdf",
                new JSObject().put("title", "过磅记录单").put("report", report(2)),
                (data, message, code, error) -> saveSettled.set(true));

        assertEquals("PRINT_BUSY", call("printHtml", new JSObject().put("html", "<p>净重</p>")).code);
        // Running the looper until the save settles leaves no call pending when the test ends.
        Host.awaitSettled(saveSettled::get, "NativePrint.savePdf");
    }

    @Test
    public void savesAReportAsPdf() throws Exception {
        assertEquals(1, savedPages(save("report", report(2))));
    }

    @Test
    public void savesTextAsPdf() throws Exception {
        assertEquals(1, savedPages(save("text", "第一行\n第二行")));
    }

    @Test
    public void savesHtmlAsPdf() throws Exception {
        assertEquals(1, savedPages(save("html", "<h1>过磅结算单</h1>")));
    }

    @Test
    public void longReportsAndTextsGoOnToNewPages() throws Exception {
        // Forty report rows and sixty text lines each overflow one A4 page, so the plugin must
        // start further pages.
        assertTrue(savedPages(save("report", report(40))) > 1);
        assertTrue(savedPages(save("text", "一行\n".repeat(60))) > 1);
    }

    @Test
    public void savePdfRejectsMissingContent() throws Exception {
        // Whitespace-only text and empty html both count as missing content.
        assertEquals("EMPTY_PDF_CONTENT", call("savePdf", new JSObject().put("text", " ").put("html", "")).code);
    }

    @Test
    public void opensASavedPdfInAViewer() throws Exception {
        String uri = save("text", "净重").data.getString("uri");

        assertTrue(call("openPdf", new JSObject().put("uri", uri)).data.getBoolean("opened"));
        // The shadow application records the intent openPdf started. It must view the same content
        // URI as a PDF and grant read access, so the viewer can read the provider's file.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getData().toString());
        assertEquals("application/pdf", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sharesASavedPdfThroughAChooser() throws Exception {
        String uri = save("text", "净重").data.getString("uri");

        assertTrue(call("sharePdf", new JSObject().put("uri", uri)).data.getBoolean("opened"));
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // sharePdf wraps a send intent in a chooser, and the PDF's URI travels as the send
        // intent's stream extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
    }

    @Test
    public void openAndShareRejectAMissingUri() throws Exception {
        // A blank URI and an absent one both give the same rejection.
        assertEquals("EMPTY_PDF_URI", call("openPdf", new JSObject().put("uri", " ")).code);
        assertEquals("EMPTY_PDF_URI", call("sharePdf", new JSObject()).code);
    }

    @Test
    public void deletesASavedPdfAndAcceptsOneAlreadyGone() throws Exception {
        String displayName = save("text", "净重").data.getString("displayName");

        Host.Result result = call("deletePdf", new JSObject().put("displayName", displayName));
        assertTrue(result.data.getBoolean("deleted"));
        assertEquals(displayName, result.data.getString("displayName"));
        assertFalse(new File(pdfs, displayName).exists());
        // Deleting a name that is already gone still resolves with deleted true.
        assertTrue(call("deletePdf", new JSObject().put("displayName", displayName)).data.getBoolean("deleted"));
    }

    @Test
    public void deletePdfRefusesNamesOutsideThePdfFolder() throws Exception {
        assertEquals("EMPTY_PDF_NAME", call("deletePdf", new JSObject()).code);
        // Each name either does not end in .pdf or holds a slash, a backslash or two dots. The
        // assertion message is the name, so a failure shows which one passed.
        for (String name : new String[] {"notes.txt", "a/b.pdf", "a\\b.pdf", "..pdf"}) {
            assertEquals(name, "INVALID_PDF_NAME", call("deletePdf", new JSObject().put("displayName", name)).code);
        }
    }
}
