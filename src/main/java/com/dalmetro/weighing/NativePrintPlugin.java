/*
 * Prints HTML through the Android system print service and saves PDFs into an app-private "pdfs"
 * folder, then opens, shares or deletes those files by content URI or file name. printHtml and the
 * HTML branch of savePdf load the HTML into an off-screen WebView held in printWebView. Both
 * methods refuse to start while printWebView is set or pdfBusy is true, and they check this on the
 * UI thread. Report and text PDFs are written on one background thread and hand their result back
 * through mainHandler. There, cleanupPdf clears the busy state before the call settles. Saved
 * files get a timestamped name and are exposed through FileProvider.
 */
package com.dalmetro.weighing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

@CapacitorPlugin(name = "NativePrint")
public class NativePrintPlugin extends Plugin {
  /**
   * Off-screen WebView of the job being prepared; while non-null it marks a print or HTML PDF job
   * as in progress for both busy checks.
   */
  private WebView printWebView;
  /**
   * True from the moment savePdf accepts a job until cleanupPdf runs; volatile because the flag is
   * touched from the UI thread and from code posted by the executor.
   */
  private volatile boolean pdfBusy;
  /**
   * A single thread, so report and text PDFs are written one after another and never on the UI
   * thread.
   */
  private final ExecutorService pdfExecutor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  protected void handleOnDestroy() {
    // Once shut down, execute throws RejectedExecutionException, which savePdf reports as
    // PDF_EXECUTOR_STOPPED.
    pdfExecutor.shutdown();
  }

  @PluginMethod
  public void printHtml(PluginCall call) {
    String html = call.getString("html");
    String requestedTitle = call.getString("title");
    // A missing or blank title falls back to the default; otherwise it is trimmed, e.g. "  A  "
    // becomes "A".
    String title = requestedTitle == null || requestedTitle.trim().isEmpty() ? "鱼亦称结算单" : requestedTitle.trim();
    if (html == null || html.trim().isEmpty()) {
      call.reject("缺少打印内容", "EMPTY_PRINT_CONTENT");
      return;
    }

    // The WebView must be created and driven on the UI thread, and running the busy check here
    // orders it against the other jobs' state changes.
    getActivity().runOnUiThread(() -> {
      // This also checks pdfBusy, because a PDF job ends in cleanupPdf, which destroys printWebView.
      if (printWebView != null || pdfBusy) {
        call.reject("打印页面正在打开，请稍候", "PRINT_BUSY");
        return;
      }
      try {
        WebView webView = new WebView(getActivity());
        // Stored before loading, so a second call arriving meanwhile is rejected as busy.
        printWebView = webView;
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {
          // onPageFinished can fire more than once for one load; this flag opens the print dialog
          // only once.
          private boolean started;

          @Override
          public void onPageFinished(WebView view, String url) {
            if (started) {
              return;
            }
            started = true;
            try {
              PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
              if (printManager == null) {
                printWebView = null;
                call.reject("此设备没有可用的系统打印服务", "PRINT_UNAVAILABLE");
                return;
              }
              PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(title);
              PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
              // The call resolves once the system dialog is handed the adapter, not when printing
              // finishes.
              printManager.print(title, adapter, attributes);
              printWebView = null;
              JSObject ret = new JSObject();
              ret.put("opened", true);
              ret.put("title", title);
              call.resolve(ret);
            } catch (Exception error) {
              printWebView = null;
              call.reject("无法打开打印页面", "PRINT_FAILED", error);
            }
          }
        });
        // Loading is asynchronous; control resumes in onPageFinished above.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
      } catch (Exception error) {
        printWebView = null;
        call.reject("无法准备打印内容", "PRINT_PREPARE_FAILED", error);
      }
    });
  }

  @PluginMethod
  public void savePdf(PluginCall call) {
    String html = call.getString("html");
    String text = call.getString("text");
    JSObject report = call.getObject("report");
    String requestedTitle = call.getString("title");
    String title = requestedTitle == null || requestedTitle.trim().isEmpty() ? "鱼亦称结算单" : requestedTitle.trim();
    // At least one of report, non-blank html or non-blank text is required.
    if (report == null && (html == null || html.trim().isEmpty()) && (text == null || text.trim().isEmpty())) {
      call.reject("缺少 PDF 内容", "EMPTY_PDF_CONTENT");
      return;
    }

    getActivity().runOnUiThread(() -> {
      if (pdfBusy || printWebView != null) {
        call.reject("PDF 正在保存，请稍候", "PDF_BUSY");
        return;
      }
      // Set before dispatch, so every branch below must reach cleanupPdf to clear it again.
      pdfBusy = true;
      try {
        // Sources are tried in order report, text, html; e.g. with both report and html given,
        // only the report is used.
        if (report != null) {
          try {
            pdfExecutor.execute(() -> writeReportPdf(title, report, call));
          } catch (RejectedExecutionException error) {
            // The job never started, so pdfBusy is reset here directly.
            cleanupPdf();
            call.reject("PDF 保存服务暂时不可用，请重新打开 App", "PDF_EXECUTOR_STOPPED", error);
          }
          return;
        }
        if (text != null && !text.trim().isEmpty()) {
          try {
            pdfExecutor.execute(() -> writeTextPdf(title, text, call));
          } catch (RejectedExecutionException error) {
            cleanupPdf();
            call.reject("PDF 保存服务暂时不可用，请重新打开 App", "PDF_EXECUTOR_STOPPED", error);
          }
          return;
        }
        // Reaching this point means html is non-blank, by the earlier check.
        WebView webView = new WebView(getActivity());
        printWebView = webView;
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {
          private boolean started;

          @Override
          public void onPageFinished(WebView view, String url) {
            if (started) {
              return;
            }
            started = true;
            // Runs on the UI thread, so the WebView can be measured and drawn directly.
            writeWebViewPdf(view, title, call);
          }
        });
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
      } catch (Exception error) {
        cleanupPdf();
        call.reject("无法准备 PDF 内容", "PDF_PREPARE_FAILED", error);
      }
    });
  }

  /**
   * Runs on the executor thread and passes the report and target file to
   * NativePdfReportRenderer.render, then answers with the file's FileProvider URI through
   * mainHandler.
   */
  private void writeReportPdf(String title, JSObject report, PluginCall call) {
    File pdfFile = null;
    String displayName = uniquePdfName(title);
    try {
      pdfFile = createPdfFile(displayName);
      NativePdfReportRenderer.render(report, pdfFile);
      Uri uri = pdfUri(pdfFile);
      JSObject ret = new JSObject();
      ret.put("saved", true);
      ret.put("displayName", displayName);
      ret.put("uri", uri.toString());
      resolvePdfOnMain(call, ret);
    } catch (Exception error) {
      // pdfFile is set only after createPdfFile returns, so an earlier failure has no file to
      // delete.
      if (pdfFile != null) pdfFile.delete();
      rejectPdfOnMain(call, "无法生成表格 PDF，请重试", "PDF_REPORT_FAILED", error);
    }
  }

  @PluginMethod
  public void openPdf(PluginCall call) {
    String rawUri = call.getString("uri");
    if (rawUri == null || rawUri.trim().isEmpty()) {
      call.reject("缺少 PDF 文件地址", "EMPTY_PDF_URI");
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // The string is parsed as-is; the uri returned by savePdf is the expected input.
      intent.setDataAndType(Uri.parse(rawUri), "application/pdf");
      // NEW_TASK is needed because getContext() is used to start the activity.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      JSObject ret = new JSObject();
      ret.put("opened", true);
      call.resolve(ret);
    } catch (Exception error) {
      // Any failure, such as no installed viewer for PDFs, is reported with this code.
      call.reject("没有可打开 PDF 的应用，请到下载目录查看", "PDF_OPEN_FAILED", error);
    }
  }

  @PluginMethod
  public void sharePdf(PluginCall call) {
    String rawUri = call.getString("uri");
    if (rawUri == null || rawUri.trim().isEmpty()) {
      call.reject("缺少 PDF 文件地址", "EMPTY_PDF_URI");
      return;
    }
    try {
      Uri uri = Uri.parse(rawUri);
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("application/pdf");
      sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
      sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Resolves as soon as the chooser is started, not after the user picks a target.
      getActivity().startActivity(Intent.createChooser(sendIntent, "分享或保存 PDF"));
      JSObject ret = new JSObject();
      ret.put("opened", true);
      call.resolve(ret);
    } catch (Exception error) {
      call.reject("无法分享 PDF 文件", "PDF_SHARE_FAILED", error);
    }
  }

  @PluginMethod
  public void deletePdf(PluginCall call) {
    String displayName = call.getString("displayName");
    if (displayName == null || displayName.trim().isEmpty()) {
      call.reject("缺少 PDF 文件名", "EMPTY_PDF_NAME");
      return;
    }
    displayName = displayName.trim();
    // Rejects names that lack a case-insensitive ".pdf" ending or that hold a separator or "..",
    // e.g. "../a.pdf".
    if (!displayName.toLowerCase(Locale.ROOT).endsWith(".pdf")
        || displayName.contains("/")
        || displayName.contains("\\")
        || displayName.contains("..")) {
      call.reject("PDF 文件名无效", "INVALID_PDF_NAME");
      return;
    }
    try {
      File directory = new File(getContext().getFilesDir(), "pdfs");
      File target = new File(directory, displayName);
      String directoryPath = directory.getCanonicalPath();
      String targetPath = target.getCanonicalPath();
      // Second guard: the resolved path must lie inside the pdfs folder, and the appended
      // separator keeps a sibling such as "pdfs2" from passing the prefix test.
      if (!targetPath.startsWith(directoryPath + File.separator)) {
        call.reject("PDF 文件位置无效", "INVALID_PDF_PATH");
        return;
      }
      // A file that does not exist counts as deleted, so deleting twice resolves both times.
      if (target.exists() && !target.delete()) {
        call.reject("PDF 文件删除失败，请稍后重试", "PDF_DELETE_FAILED");
        return;
      }
      JSObject ret = new JSObject();
      ret.put("deleted", true);
      ret.put("displayName", displayName);
      call.resolve(ret);
    } catch (Exception error) {
      call.reject("PDF 文件删除失败，请稍后重试", "PDF_DELETE_FAILED", error);
    }
  }

  /**
   * Lays out plain text on 595 by 842 point pages on the executor thread, wrapping greedily by
   * measured width, then writes the document to the file.
   */
  private void writeTextPdf(String title, String text, PluginCall call) {
    File pdfFile = null;
    String displayName = uniquePdfName(title);
    PdfDocument document = new PdfDocument();
    try {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Color.rgb(20, 34, 53));
      paint.setTextSize(11);
      paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

      int pageNumber = 1;
      PdfDocument.Page page = document.startPage(
        new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
      );
      Canvas canvas = page.getCanvas();
      // Left margin 36 and maxWidth 523 leave 36 on the right (595 minus 72); the first baseline
      // is at 47 and baselines may go down to 806.
      float x = 36;
      float y = 47;
      float lineHeight = 18;
      float maxWidth = 523;
      float bottom = 806;

      String normalized = text.replace("\r", "");
      // Limit -1 keeps trailing empty strings, so "a\n\nb\n" gives "a", "", "b", "" and every
      // blank line still takes a row.
      String[] paragraphs = normalized.split("\n", -1);
      for (String paragraph : paragraphs) {
        if (paragraph.isEmpty()) {
          // A single space makes an empty paragraph draw one blank row and advance y.
          paragraph = " ";
        }
        while (!paragraph.isEmpty()) {
          int count = paint.breakText(paragraph, true, maxWidth, null);
          if (count <= 0) {
            // At least one character per row, so a glyph wider than maxWidth cannot stall the
            // loop.
            count = Math.min(paragraph.length(), 1);
          }
          // Checked before drawing, so with baselines 47 + 18k up to 806 a page holds 43 rows (k
          // from 0 to 42).
          if (y > bottom) {
            document.finishPage(page);
            pageNumber += 1;
            page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, pageNumber).create());
            canvas = page.getCanvas();
            y = 47;
          }
          canvas.drawText(paragraph.substring(0, count), x, y, paint);
          paragraph = paragraph.substring(count);
          y += lineHeight;
        }
      }
      document.finishPage(page);

      pdfFile = createPdfFile(displayName);
      try (FileOutputStream output = new FileOutputStream(pdfFile)) {
        document.writeTo(output);
        output.flush();
      }
      // Closed only after writing; the catch closes it again inside its own try.
      document.close();
      Uri uri = pdfUri(pdfFile);
      JSObject ret = new JSObject();
      ret.put("saved", true);
      ret.put("displayName", displayName);
      ret.put("uri", uri.toString());
      resolvePdfOnMain(call, ret);
    } catch (Exception error) {
      if (pdfFile != null) pdfFile.delete();
      try {
        document.close();
      } catch (Exception ignored) {}
      rejectPdfOnMain(call, "无法保存 PDF 文件，请重试", "PDF_SAVE_FAILED", error);
    }
  }

  /**
   * Posting to the main thread keeps cleanupPdf and the busy checks on the same thread as the
   * WebView work.
   */
  private void resolvePdfOnMain(PluginCall call, JSObject result) {
    mainHandler.post(() -> {
      cleanupPdf();
      call.resolve(result);
    });
  }

  private void rejectPdfOnMain(PluginCall call, String message, String code, Exception error) {
    mainHandler.post(() -> {
      cleanupPdf();
      call.reject(message, code, error);
    });
  }

  /**
   * Runs on the UI thread from onPageFinished; lays the WebView out at page width with unbounded
   * height and slices the result into pages.
   */
  private void writeWebViewPdf(WebView webView, String title, PluginCall call) {
    File pdfFile = null;
    String displayName = uniquePdfName(title);
    PdfDocument document = null;
    try {
      int pageWidth = 595;
      int pageHeight = 842;
      webView.measure(
        View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
      );
      // At least one page height, so short content still yields a full first page.
      int layoutHeight = Math.max(pageHeight, webView.getMeasuredHeight());
      webView.layout(0, 0, pageWidth, layoutHeight);

      document = new PdfDocument();
      // E.g. a measured height of 2000 gives ceil(2000 / 842) = 3 pages.
      int pageCount = (int) Math.ceil(layoutHeight / (double) pageHeight);
      for (int index = 0; index < pageCount; index += 1) {
        PdfDocument.Page page = document.startPage(
          new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, index + 1).create()
        );
        Canvas canvas = page.getCanvas();
        int save = canvas.save();
        canvas.clipRect(0, 0, pageWidth, pageHeight);
        // Shifts content up so page index shows the slice from index * 842 to (index + 1) * 842.
        canvas.translate(0, -index * pageHeight);
        webView.draw(canvas);
        canvas.restoreToCount(save);
        document.finishPage(page);
      }

      pdfFile = createPdfFile(displayName);
      try (FileOutputStream output = new FileOutputStream(pdfFile)) {
        document.writeTo(output);
        output.flush();
      }
      document.close();
      Uri uri = pdfUri(pdfFile);
      // Called directly rather than posted, since this already runs on the UI thread.
      cleanupPdf();
      JSObject ret = new JSObject();
      ret.put("saved", true);
      ret.put("displayName", displayName);
      ret.put("uri", uri.toString());
      call.resolve(ret);
    } catch (Exception error) {
      if (pdfFile != null) pdfFile.delete();
      if (document != null) {
        try {
          document.close();
        } catch (Exception ignored) {}
      }
      cleanupPdf();
      call.reject("无法保存 PDF 文件", "PDF_SAVE_FAILED", error);
    }
  }

  private String safePdfName(String title) {
    // Replaces characters not allowed in file names, e.g. "a/b:c" becomes "a_b_c".
    String name = title.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    if (name.isEmpty()) name = "鱼亦称结算单";
    if (!name.toLowerCase(Locale.ROOT).endsWith(".pdf")) name += ".pdf";
    return name;
  }

  private String uniquePdfName(String title) {
    String name = safePdfName(title);
    // safePdfName always ends the name with four characters matching ".pdf" in any case, so
    // dropping them is safe; "单.pdf" gives "单_" plus milliseconds plus ".pdf".
    String base = name.substring(0, name.length() - 4);
    return base + "_" + System.currentTimeMillis() + ".pdf";
  }

  private File createPdfFile(String displayName) throws IOException {
    File directory = new File(getContext().getFilesDir(), "pdfs");
    // mkdirs returns false when creation fails, so the folder is only reported missing if it still
    // could not be made.
    if (!directory.exists() && !directory.mkdirs()) {
      throw new IOException("无法创建 PDF 文件夹");
    }
    return new File(directory, displayName);
  }

  private Uri pdfUri(File pdfFile) {
    // The authority is the app's package name plus ".fileprovider".
    return FileProvider.getUriForFile(
      getContext(),
      getContext().getPackageName() + ".fileprovider",
      pdfFile
    );
  }

  /**
   * Touches the WebView, so it must run on the UI thread; clearing both markers lets the next
   * print or PDF job start.
   */
  private void cleanupPdf() {
    if (printWebView != null) {
      printWebView.stopLoading();
      printWebView.destroy();
      printWebView = null;
    }
    pdfBusy = false;
  }
}
