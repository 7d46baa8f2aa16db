/*
 * Turns a JSON weighing report into a multi-page A4 PDF, using Android's PdfDocument with one
 * shared Paint and Canvas. render creates a renderer, draws every page, writes the document to the
 * file, and closes the document in a finally block. All drawing helpers read and advance one
 * cursor, y, which marks the top of the next block. ensure and the per-row checks call nextPage
 * when a block would pass BOTTOM; nextPage closes the open page and draws the page header, and
 * finishPage draws the footer. Blocks run in a fixed order: overview with vehicle totals, the
 * price table, the per-bucket flow grid, and the whole-vehicle band.
 */
package com.dalmetro.weighing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Renders a weighing report as an A4 PDF document. */
final class NativePdfReportRenderer {
    /**
     * Sizes are in PDF points; 595 by 842 is A4 at 72 points per inch.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final float LEFT = 36;
    private static final float RIGHT = PAGE_WIDTH - 36;
    private static final float WIDTH = RIGHT - LEFT;
    /**
     * Content must end at 787 or above, which keeps it clear of the footer rule drawn at
     * PAGE_HEIGHT - 38.
     */
    private static final float BOTTOM = PAGE_HEIGHT - 55;

    private static final int NAVY = Color.rgb(20, 44, 75);
    private static final int BLUE = Color.rgb(29, 92, 210);
    private static final int MUTED = Color.rgb(95, 111, 131);
    private static final int BORDER = Color.rgb(216, 226, 237);
    private static final int PALE = Color.rgb(241, 246, 252);

    private final PdfDocument document = new PdfDocument();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final JSONObject report;
    /**
     * page and canvas are non-null only between nextPage and finishPage, so every drawing helper
     * needs an open page.
     */
    private PdfDocument.Page page;
    private Canvas canvas;
    private int pageNumber;
    /**
     * y is the page coordinate where the next block starts; each block draws relative to it and
     * then moves it down.
     */
    private float y;

    private NativePdfReportRenderer(JSONObject report) { this.report = report; }

    /**
     * The file is opened only after draw succeeds. The finally block closes the document even if
     * drawing or writing throws.
     */
    static void render(JSONObject report, File output) throws IOException {
        NativePdfReportRenderer renderer = new NativePdfReportRenderer(report);
        try {
            renderer.draw();
            try (FileOutputStream stream = new FileOutputStream(output)) {
                renderer.document.writeTo(stream);
                stream.flush();
            }
        } finally {
            renderer.document.close();
        }
    }

    private void draw() {
        // The first page has to be started before anything is drawn, because canvas is null until
        // then; the closing finishPage adds the footer to the last page.
        nextPage();
        drawOverview();
        drawPrices();
        drawFlows();
        finishPage();
    }

    private void nextPage() {
        // PdfDocument permits only one open page at a time, so the current page is finished before
        // startPage is called.
        if (page != null) finishPage();
        pageNumber++;
        page = document.startPage(new PdfDocument.PageInfo.Builder(
                PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create());
        canvas = page.getCanvas();
        fill(Color.WHITE, 0, 0, PAGE_WIDTH, PAGE_HEIGHT);

        text("鱼亦称", LEFT, 39, 16, NAVY, true);
        // The title is truncated to 300 points at size 11 so it fits between the brand text and
        // the page number.
        text(fit(string(report, "title", "过磅记录单"), 300, 11), 99, 38, 11, NAVY, true);
        rightText("第 " + pageNumber + " 页", RIGHT, 38, 9, MUTED, false);
        fill(BLUE, LEFT, 49, RIGHT, 52);
        // Content starts at 68, below the blue rule that ends at 52.
        y = 68;
    }

    private void finishPage() {
        // Returns immediately when no page is open, so a second call does nothing.
        if (page == null) return;
        fill(BORDER, LEFT, PAGE_HEIGHT - 38, RIGHT, PAGE_HEIGHT - 37);
        text("鱼亦称 · 称重记录", LEFT, PAGE_HEIGHT - 24, 8, MUTED, false);
        rightText("本单据由鱼亦称生成", RIGHT, PAGE_HEIGHT - 24, 8, MUTED, false);
        document.finishPage(page);
        page = null;
        canvas = null;
    }

    /**
     * Starts a new page when a block of the given height would cross BOTTOM; the block is then
     * drawn from y = 68 on the new page.
     */
    private void ensure(float height) {
        if (y + height > BOTTOM) nextPage();
    }

    /**
     * Runs right after the first nextPage, so it uses no ensure checks. y goes 68 → 89 → 154 (card
     * plus gap) → 221 (summary boxes) → 277 (total price), and then the vehicle totals begin.
     */
    private void drawOverview() {
        text("过磅信息", LEFT, y + 10, 12, NAVY, true);
        y += 21;

        float cardHeight = 53;
        fill(PALE, LEFT, y, RIGHT, y + cardHeight);
        stroke(BORDER, LEFT, y, RIGHT, y + cardHeight);
        text("日期", LEFT + 11, y + 17, 8.5f, MUTED, false);
        text(fit(string(report, "date", "未填写"), 159, 10), LEFT + 44, y + 17, 10, NAVY, true);
        text("地点", LEFT + 245, y + 17, 8.5f, MUTED, false);
        text(fit(string(report, "location", "未填写"), 219, 10), LEFT + 278, y + 17, 10, NAVY, true);
        String direction = string(report, "direction", "");
        text("鱼种和逐桶流水以本单下方表格为准", LEFT + 11, y + 38, 8.5f, MUTED, false);
        if (!direction.isEmpty()) rightText(direction, RIGHT - 11, y + 38, 8.5f, MUTED, true);
        y += cardHeight + 12;

        float gap = 6;
        // Four boxes with three 6-point gaps fill WIDTH: (523 - 18) / 4 = 126.25 points each.
        float summaryWidth = (WIDTH - gap * 3) / 4f;
        summaryBox(LEFT, y, summaryWidth, "总桶数",
                count(report, "count") + " 桶", NAVY);
        summaryBox(LEFT + (summaryWidth + gap), y, summaryWidth, "总毛重",
                weight(number(report, "gross")) + " 斤", NAVY);
        summaryBox(LEFT + (summaryWidth + gap) * 2, y, summaryWidth, "总皮重",
                weight(number(report, "tare")) + " 斤", NAVY);
        summaryBox(LEFT + (summaryWidth + gap) * 3, y, summaryWidth, "总净重",
                weight(number(report, "net")) + " 斤", BLUE);
        y += 67;

        fill(PALE, LEFT, y, RIGHT, y + 44);
        stroke(BORDER, LEFT, y, RIGHT, y + 44);
        text("本车总价", LEFT + 12, y + 27, 10, NAVY, true);
        // Shows "待核算" instead of an amount when amount is missing or null.
        rightText(nullableMoney(report, "amount"), RIGHT - 12, y + 28, 16, BLUE, true);
        y += 56;

        drawVehicleTotals();
    }

    private void summaryBox(float left, float top, float width, String label,
                            String value, int valueColor) {
        fill(Color.WHITE, left, top, left + width, top + 55);
        stroke(BORDER, left, top, left + width, top + 55);
        text(label, left + 11, top + 18, 9, MUTED, false);
        // The value is truncated to the box width minus 11 points of padding on each side.
        text(fit(value, width - 22, 15), left + 11, top + 42, 15, valueColor, true);
    }

    private void section(String title) {
        // Reserves 34 points but advances y by only 32, which leaves 2 points of slack.
        ensure(34);
        text(title, LEFT, y + 13, 12, NAVY, true);
        fill(BLUE, LEFT, y + 19, LEFT + 29, y + 22);
        y += 32;
    }

    private void drawPrices() {
        section("鱼种、规格与单价");
        priceHeader();
        JSONArray items = report.optJSONArray("items");
        if (items == null || items.length() == 0) {
            emptyRow("暂无鱼种与单价数据");
            return;
        }

        // These widths add up to 523, the full WIDTH, and must stay equal to the widths in
        // priceHeader so the cells line up under the header.
        float[] widths = {132, 42, 72, 72, 72, 67, 66};
        for (int index = 0; index < items.length(); index++) {
            // The page-break check runs before the null check, so a null item can still start a
            // new page. The stripe colour follows index, so skipped items shift the alternation.
            if (y + 29 > BOTTOM) {
                nextPage();
                section("鱼种、规格与单价（续）");
                priceHeader();
            }
            JSONObject item = items.optJSONObject(index);
            if (item == null) continue;
            float rowTop = y;
            fill(index % 2 == 0 ? Color.WHITE : Color.rgb(250, 252, 255),
                    LEFT, rowTop, RIGHT, rowTop + 29);
            stroke(BORDER, LEFT, rowTop, RIGHT, rowTop + 29);

            float x = LEFT;
            cell(string(item, "name", "未命名"), x, rowTop, widths[0], 29, true, 9);
            x += widths[0];
            cell(count(item, "count") + " 桶", x, rowTop, widths[1], 29, false, 9);
            x += widths[1];
            cell(weight(number(item, "gross")), x, rowTop, widths[2], 29, false, 9);
            x += widths[2];
            cell(weight(number(item, "tare")), x, rowTop, widths[3], 29, false, 9);
            x += widths[3];
            cell(weight(number(item, "net")), x, rowTop, widths[4], 29, false, 9);
            x += widths[4];
            // isNull is true for a missing key as well as for JSON null, so either case shows
            // "待填写" instead of 0.00.
            cell(item.isNull("unitPrice") ? "待填写"
                    : money(number(item, "unitPrice")), x, rowTop, widths[5], 29, false, 8.8f);
            x += widths[5];
            cell(item.isNull("amount") ? "待核算"
                    : money(number(item, "amount")), x, rowTop, widths[6], 29, false, 8.8f);
            y += 29;
        }
        // Leaves a 10-point gap after the last row.
        y += 10;
    }

    private void priceHeader() {
        String[] labels = {"鱼种 / 规格", "桶数", "毛重", "皮重", "净重", "单价", "小计"};
        float[] widths = {132, 42, 72, 72, 72, 67, 66};
        tableHeader(labels, widths);
    }

    private void drawVehicleTotals() {
        JSONArray totals = report.optJSONArray("vehicleTotals");
        if (totals == null || totals.length() == 0) return;
        section("车辆合计");
        String[] labels = {"车辆", "桶数", "毛重", "皮重", "净重", "本车总价"};
        // These widths also add up to 523, the full table width.
        float[] widths = {120, 55, 80, 80, 80, 108};
        tableHeader(labels, widths);
        for (int index = 0; index < totals.length(); index++) {
            JSONObject total = totals.optJSONObject(index);
            // Here null entries are skipped before the page-break check, unlike in the price
            // table.
            if (total == null) continue;
            if (y + 28 > BOTTOM) {
                nextPage();
                section("车辆合计（续）");
                tableHeader(labels, widths);
            }
            float rowTop = y;
            fill(index % 2 == 0 ? Color.WHITE : Color.rgb(250, 252, 255),
                    LEFT, rowTop, RIGHT, rowTop + 28);
            stroke(BORDER, LEFT, rowTop, RIGHT, rowTop + 28);
            float x = LEFT;
            cell(string(total, "vehicleName", "本车"), x, rowTop, widths[0], 28, true, 9);
            x += widths[0];
            cell(count(total, "count") + " 桶", x, rowTop, widths[1], 28, false, 9);
            x += widths[1];
            cell(weight(number(total, "gross")), x, rowTop, widths[2], 28, false, 9);
            x += widths[2];
            cell(weight(number(total, "tare")), x, rowTop, widths[3], 28, false, 9);
            x += widths[3];
            cell(weight(number(total, "net")), x, rowTop, widths[4], 28, false, 9);
            x += widths[4];
            cell(nullableMoney(total, "amount"), x, rowTop, widths[5], 28, false, 9);
            y += 28;
        }
        y += 10;
    }

    private void drawFlows() {
        JSONArray groups = report.optJSONArray("groups");
        if (groups == null || groups.length() == 0) {
            section("逐桶流水");
            emptyRow("暂无逐桶数据");
            return;
        }

        // Keep the section title together with the first non-empty group's
        // headers, grid and summary on one page.
        int firstRows = 0;
        // Uses the row count of the first group that has rows; null groups and empty groups are
        // passed over.
        for (int groupIndex = 0; groupIndex < groups.length(); groupIndex++) {
            JSONObject first = groups.optJSONObject(groupIndex);
            JSONArray rows = first == null ? null : first.optJSONArray("rows");
            if (rows != null && rows.length() > 0) {
                firstRows = rows.length();
                break;
            }
        }
        // The estimate adds the section (34), 25, the group header (42), the subtitle (28), the
        // grid lines, the summary (26) and an 8-point gap. For 7 rows: 2 lines of 48 gives 34 + 25
        // + 42 + 28 + 96 + 26 + 8 = 259.
        int firstHeight = 34 + 25 + 42 + 28 + ((firstRows + 5 - 1) / 5) * 48 + 26 + 8;
        ensure(firstHeight);
        section("逐桶流水");
        // Starts empty, so a first group whose id and title are both missing gets its header band
        // only after a page split.
        String activeMajor = "";
        for (int groupIndex = 0; groupIndex < groups.length(); groupIndex++) {
            JSONObject group = groups.optJSONObject(groupIndex);
            if (group == null) continue;
            JSONArray rows = group.optJSONArray("rows");
            int rowCount = rows == null ? 0 : rows.length();
            if (rowCount == 0) continue;
            // Groups are keyed by id, then title, then the empty string; consecutive groups with
            // the same key share a single header band.
            String major = string(group, "id", string(group, "title", ""));
            // For example, a new key with 12 rows gives preamble 42 + 28 = 70, three grid lines
            // (144), and height 25 + 70 + 144 + 34 = 273.
            int preambleHeight = (major.equals(activeMajor) ? 0 : 42) + 28;
            int height = 25 + preambleHeight + ((rowCount + 5 - 1) / 5) * 48 + 26 + 8;
            // A change in pageNumber shows that ensure started a new page, and then the group
            // header is repeated at the top of that page.
            int beforeEnsurePage = pageNumber;
            ensure(height);

            boolean pageWasSplit = pageNumber != beforeEnsurePage;
            if (!major.equals(activeMajor) || pageWasSplit) {
                fill(PALE, LEFT, y, RIGHT, y + 42);
                stroke(BORDER, LEFT, y, RIGHT, y + 42);
                text(fit(string(group, "title", "逐桶流水"), 270, 10.5f), LEFT + 9, y + 17,
                        10.5f, NAVY, true);
                rightText(count(group, "groupCount")
                        + " 桶", RIGHT - 9, y + 17, 9.5f, BLUE, true);
                text("总毛重 " + weight(number(group, "groupGross")) + "  ·  总皮重 "
                        + weight(number(group, "groupTare")) + "  ·  总净重 "
                        + weight(number(group, "groupNet")) + " 斤", LEFT + 9, y + 34,
                        8.8f, MUTED, false);
                y += 42;
                activeMajor = major;
            }

            fill(Color.WHITE, LEFT, y, RIGHT, y + 28);
            stroke(BORDER, LEFT, y, RIGHT, y + 28);
            String subtitle = "流水 " + fit(string(group, "range", ""), 180, 9.5f);
            text(subtitle, LEFT + 9, y + 18, 9.5f, NAVY, true);
            rightText(rowCount + " 桶", RIGHT - 9, y + 18, 9, BLUE, true);
            y += 28;
            drawFlowGrid(rows, rowCount);
            // If the group has a tare value it is used; otherwise the tares of the non-null rows
            // are added up. Gross and net are read from the group as they are, defaulting to 0.
            double groupTare = group.isNull("tare") ? 0 : number(group, "tare");
            if (group.isNull("tare")) {
                for (int i = 0; i < rowCount; i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row != null) groupTare += number(row, "tare");
                }
            }

            fill(PALE, LEFT, y, RIGHT, y + 26);
            stroke(BORDER, LEFT, y, RIGHT, y + 26);
            text("本组汇总  " + rowCount + " 桶", LEFT + 9, y + 17, 9, NAVY, true);
            rightText("毛 " + weight(number(group, "gross"))
                    + "  /  皮 " + weight(groupTare)
                    + "  /  净 " + weight(number(group, "net")) + " 斤",
                    RIGHT - 9, y + 17, 9, BLUE, true);
            y += 34;
        }

        // The band below is 46 tall and advances y by 54.
        ensure(46);
        fill(BLUE, LEFT, y, RIGHT, y + 46);
        text("全车合计  " + count(report, "count") + " 桶", LEFT + 12, y + 18,
                10, Color.WHITE, true);
        text("毛 " + weight(number(report, "gross")) + "  /  皮 " + weight(number(report, "tare"))
                + "  /  净 " + weight(number(report, "net")) + " 斤", LEFT + 12, y + 35,
                9, Color.WHITE, false);
        rightText("总价 " + nullableMoney(report, "amount"), RIGHT - 12, y + 27,
                10.5f, Color.WHITE, true);
        y += 54;
    }

    private void drawFlowGrid(JSONArray rows, int rowCount) {
        int columns = 5;
        // 523 / 5 = 104.6 points per cell.
        float cellWidth = WIDTH / columns;
        float cellHeight = 48;
        for (int row = 0; row < rowCount; row++) {
            JSONObject flow = rows.optJSONObject(row);
            if (flow == null) continue;
            int line = row / columns;
            int column = row % columns;
            float left = LEFT + column * cellWidth;
            float top = y + line * cellHeight;
            fill(line % 2 == 0 ? Color.WHITE : Color.rgb(250, 252, 255),
                    left, top, left + cellWidth, top + cellHeight);
            stroke(BORDER, left, top, left + cellWidth, top + cellHeight);

            // Positions come from the index, so a null row leaves an empty slot in the grid.
            String header = count(flow, "sequence") + "桶 · " + string(flow, "warehouse", "-");
            text(fit(header, cellWidth - 12, 8.2f), left + 6, top + 15, 8.2f,
                    NAVY, true);
            text("毛 " + weight(number(flow, "gross")) + "  皮 "
                    + String.format(Locale.CHINA, "%.1f", number(flow, "tare")), left + 6, top + 30, 7.6f,
                    MUTED, false);
            text("净 " + weight(number(flow, "net")) + " 斤", left + 6, top + 43,
                    9.2f, BLUE, true);
        }
        // y moves down by the number of grid lines needed for rowCount, null rows included.
        y += ((rowCount + columns - 1) / columns) * cellHeight;
    }

    private void tableHeader(String[] labels, float[] widths) {
        float height = 25;
        fill(Color.rgb(230, 238, 249), LEFT, y, RIGHT, y + height);
        stroke(BORDER, LEFT, y, RIGHT, y + height);
        float x = LEFT;
        for (int index = 0; index < labels.length; index++) {
            // Only the first column is left-aligned; every other label is centred.
            cell(labels[index], x, y, widths[index], height, index == 0, 8.6f);
            x += widths[index];
        }
        y += height;
    }

    private void emptyRow(String message) {
        fill(Color.WHITE, LEFT, y, RIGHT, y + 31);
        stroke(BORDER, LEFT, y, RIGHT, y + 31);
        text(message, LEFT + 9, y + 20, 9, MUTED, false);
        y += 40;
    }

    private void cell(String value, float left, float top, float width, float height,
                      boolean first, float size) {
        // Draws the vertical divider on the left edge of every column except the first.
        if (left > LEFT) fill(BORDER, left, top, left + 0.6f, top + height);
        String visible = fit(value, width - 12, size);
        // top + height/2 + size/3 places the baseline near the vertical middle: height 29 at size
        // 9 gives top + 17.5.
        if (first) text(visible, left + 7, top + height / 2 + size / 3, size, NAVY, false);
        else {
            configure(size, NAVY, false);
            // Centred horizontally at left + (width - text width) / 2.
            canvas.drawText(visible, left + (width - paint.measureText(visible)) / 2,
                    top + height / 2 + size / 3, paint);
        }
    }

    private String nullableMoney(JSONObject source, String key) {
        // Returns "待核算" when the key is missing or null; otherwise returns two-decimal money
        // followed by " 元".
        return !source.isNull(key) && source.has(key) ? money(number(source, key)) + " 元" : "待核算";
    }

    private static double number(JSONObject source, String key) {
        // Missing or unparseable values fall back to 0, and NaN or infinite values also become 0,
        // so totals never print as NaN.
        double value = source.optDouble(key, 0);
        return Double.isFinite(value) ? value : 0;
    }
    private static int count(JSONObject source, String key) {
        // Negative counts are clamped to 0.
        return Math.max(0, source.optInt(key, 0));
    }
    private static String string(JSONObject source, String key, String fallback) {
        return source.optString(key, fallback);
    }

    private static String weight(double value) {
        // Values within 0.0001 of a whole number print with no decimals: 1234.00003 → "1,234",
        // while 1234.56 → "1,234.6".
        if (Math.abs(value - Math.rint(value)) < 0.0001) {
            return String.format(Locale.CHINA, "%,.0f", value);
        }
        return String.format(Locale.CHINA, "%,.1f", value);
    }

    private static String money(double value) {
        // Always two decimals with grouping: 1234.5 → "1,234.50".
        return String.format(Locale.CHINA, "%,.2f", value);
    }

    private void configure(float size, int color, boolean bold) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    }

    /**
     * Removes one character at a time until the text plus "…" fits, and always keeps at least one
     * character. Measurement uses the regular weight at the given size.
     */
    private String fit(String source, float width, float size) {
        String value = source == null ? "" : source;
        // This overwrites the shared paint's size, colour and typeface, so every drawing helper
        // calls configure again before it draws.
        configure(size, NAVY, false);
        if (paint.measureText(value) <= width) return value;
        while (value.length() > 1 && paint.measureText(value + "…") > width) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "…";
    }

    private void text(String value, float x, float baseline, float size, int color,
                      boolean bold) {
        configure(size, color, bold);
        canvas.drawText(value, x, baseline, paint);
    }

    private void rightText(String value, float right, float baseline, float size,
                           int color, boolean bold) {
        configure(size, color, bold);
        // Right-aligns the text by starting it one measured text width to the left of right.
        canvas.drawText(value, right - paint.measureText(value), baseline, paint);
    }

    private void fill(int color, float left, float top, float right, float bottom) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    private void stroke(int color, float left, float top, float right, float bottom) {
        paint.setColor(color);
        paint.setStrokeWidth(0.8f);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(left, top, right, bottom, paint);
        // Sets the style back to FILL so later text and fills on the shared paint are not drawn as
        // outlines.
        paint.setStyle(Paint.Style.FILL);
    }
}
