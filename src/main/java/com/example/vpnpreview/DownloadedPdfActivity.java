/*
 * Shows a downloaded PDF one page at a time on a screen built in code, for a download id passed as
 * an intent extra. Each page request bumps a generation token and runs on one shared background
 * thread. That thread rechecks the DownloadManager record against the id stored in shared
 * preferences, opens and checks the file on first use, renders the page to a bitmap and posts it
 * to the UI thread. Results or errors whose token is no longer current are discarded. The renderer
 * and its descriptor are opened and closed only on that background thread, so renders and closing
 * never overlap.
 */
package com.example.vpnpreview;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class DownloadedPdfActivity extends Activity {
    public static final String EXTRA_DOWNLOAD_ID = "com.example.vpnpreview.extra.DOWNLOAD_ID";
    /**
     * Static, so every instance of the activity shares one thread, and a render left running by a
     * destroyed instance finishes before a new instance's work starts.
     */
    private static final ExecutorService PDF_WORKER = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "downloaded-pdf"));

    /**
     * Incremented on each request and on destroy; a worker task whose captured value no longer
     * matches must drop its bitmap and close the document.
     */
    private final AtomicLong generation = new AtomicLong();
    private long downloadId;
    /**
     * Touched only from PDF_WORKER tasks; null until the first successful open and again after
     * closeDocument(), which makes the next request reopen and recheck the file.
     */
    private PdfRenderer renderer;
    private ParcelFileDescriptor documentFile;
    private int currentPage;
    private int pageCount;
    private int renderWidth;
    /**
     * Bitmap currently shown, owned by the UI thread; it is recycled only after a replacement is
     * set or the view is cleared.
     */
    private Bitmap displayed;
    /**
     * True while a request is outstanding; requestPage ignores clicks meanwhile, so page requests
     * from this activity do not pile up.
     */
    private boolean busy;
    /**
     * Volatile because the worker reads it through current() while the UI thread sets it in
     * onDestroy.
     */
    private volatile boolean destroyed;
    private TextView message;
    private TextView pageLabel;
    private ImageView image;
    private Button previous;
    private Button next;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        buildUi();
        // For a 1080-pixel-wide screen at density 3, dp(24) is 72, giving a render width of 1008;
        // the floor of 1 keeps odd metrics from producing a zero width.
        renderWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels - dp(24));
        try {
            // The target is accepted only as the long extra, so an intent carrying a data URI is
            // refused, as is a missing intent.
            if (getIntent() == null || getIntent().getData() != null) throw new PreviewFailure("预览入口无效，请返回下载管理重新打开。");
            downloadId = getIntent().getLongExtra(EXTRA_DOWNLOAD_ID, -1L);
            if (downloadId <= 0) throw new PreviewFailure("没有可预览的下载任务，请返回下载管理。");
        } catch (RuntimeException | PreviewFailure e) {
            // Runtime errors while reading the intent get the generic text rather than their own
            // message.
            showError(e instanceof PreviewFailure ? e.getMessage() : "预览入口无效，请返回下载管理重新打开。");
            return;
        }
        // A restored page is passed even if it is past the end, since pageCount is still 0 here
        // and the worker clamps it.
        requestPage(state == null ? 0 : Math.max(0, state.getInt("pdf_page", 0)));
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private Button button(String text) {
        Button result = new Button(this); result.setText(text); result.setAllCaps(false);
        result.setTextColor(Color.rgb(66, 66, 66)); result.setTextSize(14); return result;
    }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        root.setPadding(dp(12), dp(8), dp(12), dp(8));
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            root.setPadding(dp(12) + insets.getSystemWindowInsetLeft(), dp(8) + insets.getSystemWindowInsetTop(),
                    dp(12) + insets.getSystemWindowInsetRight(), dp(8) + insets.getSystemWindowInsetBottom());
            return insets;
        });

        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("返回"); back.setOnClickListener(view -> finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(76), dp(48)));
        TextView title = new TextView(this); title.setText("PDF预览");
        title.setTextColor(Color.rgb(49, 49, 49)); title.setTextSize(18);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);

        message = new TextView(this); message.setTextColor(Color.rgb(90, 90, 90));
        message.setTextSize(14); message.setPadding(dp(8), dp(8), dp(8), dp(8));
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(message);

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false);
        scroll.setBackgroundColor(Color.rgb(245, 245, 245));
        image = new ImageView(this); image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("PDF页面"); scroll.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout footer = new LinearLayout(this); footer.setGravity(Gravity.CENTER_VERTICAL);
        previous = button("上一页"); previous.setOnClickListener(view -> requestPage(currentPage - 1));
        footer.addView(previous);
        pageLabel = new TextView(this); pageLabel.setGravity(Gravity.CENTER);
        pageLabel.setTextColor(Color.rgb(90, 90, 90));
        footer.addView(pageLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        next = button("下一页"); next.setOnClickListener(view -> requestPage(currentPage + 1));
        footer.addView(next);
        root.addView(footer);

        setContentView(root); root.requestApplyInsets(); updateButtons();
    }

    private DownloadManager manager() throws PreviewFailure {
        DownloadManager result = (DownloadManager) getApplicationContext().getSystemService(DOWNLOAD_SERVICE);
        if (result == null) throw new PreviewFailure("系统下载服务不可用，请返回下载管理。");
        return result;
    }

    /**
     * Returns the declared size only after the id matches the one saved in preferences, the row
     * exists and reports success, the size is positive and within
     * DownloadedPdfPolicy.MAX_FILE_BYTES, and the content URI passes the policy check; any other
     * outcome throws PreviewFailure with a user-facing reason.
     */
    private long checkedRecord(DownloadManager manager) throws PreviewFailure {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("public_browser_download160", MODE_PRIVATE);
        long expected = preferences.getLong("last_download_id", -1L);
        if (!DownloadedPdfPolicy.ownedId(downloadId, expected))
            throw new PreviewFailure("下载记录已变化或不属于本次记录，请返回下载管理。");
        // try-with-resources closes the cursor on every path, including the throws inside the
        // block.
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (cursor == null || !cursor.moveToFirst()) throw new PreviewFailure("文件已删除或下载任务不存在，请返回下载管理。");
            long recordId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
            boolean completed = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    == DownloadManager.STATUS_SUCCESSFUL;
            long declared = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            if (!completed) throw new PreviewFailure("系统尚未确认下载完成，无法预览。");
            if (declared <= 0 || declared > DownloadedPdfPolicy.MAX_FILE_BYTES)
                throw new PreviewFailure("PDF大小未知、为空或超过64MiB，无法预览。");
            Uri uri = manager.getUriForDownloadedFile(downloadId);
            if (!DownloadedPdfPolicy.downloadRecord(downloadId, expected, recordId,
                    completed, declared, uri == null ? null : uri.toString()))
                throw new PreviewFailure("系统未提供本次下载的有效内容记录，无法预览。");
            return declared;
        }
    }

    /**
     * Checks the real size and first five bytes against the declared size, then rereads the record
     * and demands the same size, so a download replaced between the first check and opening is
     * rejected.
     */
    private void openDocument(DownloadManager manager, long size) throws Exception {
        ParcelFileDescriptor opened = null;
        try {
            opened = manager.openDownloadedFile(downloadId);
            if (opened == null) throw new PreviewFailure("文件已删除或无法读取，请返回下载管理。");
            long actual = opened.getStatSize();
            byte[] header = new byte[5];
            // pread reads at offset 0 without moving the descriptor's file position.
            int read = Os.pread(opened.getFileDescriptor(), header, 0, header.length, 0);
            if (!DownloadedPdfPolicy.actualFile(actual, size, header, read))
                throw new PreviewFailure("文件大小不符、不是PDF或已损坏，无法预览。");
            if (checkedRecord(manager) != size)
                throw new PreviewFailure("下载记录已变化，请返回下载管理。");
            renderer = new PdfRenderer(opened); documentFile = opened;
        } catch (Throwable error) {
            if (opened != null) try { opened.close(); } catch (IOException ignored) {}
            throw error;
        }
        // The descriptor now belongs to the renderer and is released by closeDocument().
        if (renderer.getPageCount() <= 0) throw new PreviewFailure("PDF没有可显示的页面。");
    }

    private void requestPage(int requested) {
        // When pageCount is 0, before the first load or after an error, the range check is skipped
        // and the worker clamps the page instead.
        if (destroyed || busy || (pageCount > 0 && (requested < 0 || requested >= pageCount))) return;
        busy = true; updateButtons(); message.setText("正在读取本机PDF…");
        long token = generation.incrementAndGet();
        PDF_WORKER.execute(() -> {
            Bitmap rendered = null;
            int page;
            try {
                if (!current(token)) return;
                DownloadManager manager = manager();
                // The record is rechecked on every page turn, not only on first open, so a deleted
                // or replaced download stops further rendering.
                long size = checkedRecord(manager);
                if (renderer == null) openDocument(manager, size);
                if (!current(token)) return;
                int count = renderer.getPageCount();
                // A request for page 7 of a five-page document renders index 4; a negative request
                // renders index 0.
                page = Math.min(Math.max(0, requested), count - 1);
                try (PdfRenderer.Page pdfPage = renderer.openPage(page)) {
                    int[] dimensions = DownloadedPdfPolicy.bitmapSize(pdfPage.getWidth(),
                            pdfPage.getHeight(), renderWidth);
                    rendered = Bitmap.createBitmap(dimensions[0], dimensions[1], Bitmap.Config.ARGB_8888);
                    // Filling white first gives transparent PDF areas a white background in the
                    // ARGB bitmap.
                    rendered.eraseColor(Color.WHITE);
                    Matrix matrix = new Matrix();
                    // Maps page points to bitmap pixels; for a page 612 wide and a bitmap 1008
                    // wide the horizontal factor is about 1.65.
                    matrix.setScale(dimensions[0] / (float) pdfPage.getWidth(), dimensions[1] / (float) pdfPage.getHeight());
                    pdfPage.render(rendered, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
                // Clearing rendered hands ownership to the UI callback, so the finally block does
                // not recycle a bitmap that callback may display.
                Bitmap result = rendered; rendered = null;
                int finalPage = page, finalCount = count;
                runOnUiThread(() -> {
                    if (!current(token)) {
                        result.recycle(); return;
                    }
                    Bitmap old = displayed; displayed = result;
                    // The old bitmap is recycled only after the view holds the new one.
                    image.setImageBitmap(result); if (old != null) old.recycle();
                    currentPage = finalPage; pageCount = finalCount; busy = false;
                    message.setText("");
                    pageLabel.setText((finalPage + 1) + " / " + finalCount);
                    image.setContentDescription("PDF第" + (finalPage + 1) + "页，共" + finalCount + "页");
                    updateButtons();
                });
                // If the activity was destroyed during rendering, close now; closeDocument does
                // nothing on already-null fields, so the later close queued by onDestroy is
                // harmless.
                if (!current(token)) { closeDocument(); }
            } catch (PreviewFailure error) {
                reportError(token, error.getMessage());
            } catch (SecurityException error) {
                reportError(token, "PDF受密码保护或无读取权限，无法预览。");
            } catch (OutOfMemoryError error) {
                reportError(token, "当前内存不足，无法预览此PDF。请返回下载管理。");
            } catch (Exception error) {
                reportError(token, "文件已删除、损坏或格式不受支持，无法预览。");
            } finally {
                if (rendered != null) rendered.recycle();
                if (!current(token)) closeDocument();
            }
        });
    }

    // A newer request or the activity's destruction invalidates older tokens.
    boolean current(long value) { return !destroyed && generation.get() == value; }

    /**
     * Runs on the worker, so the document closes there and the next request reopens and
     * revalidates the file; the text is shown only if the request is still current.
     */
    private void reportError(long token, String text) {
        closeDocument();
        runOnUiThread(() -> { if (current(token)) showError(text); });
    }

    /**
     * Resetting pageCount to 0 disables both page buttons and lets a later request skip the range
     * check.
     */
    void showError(String text) {
        busy = false; pageCount = 0; message.setText(text); pageLabel.setText("");
        image.setImageDrawable(null);
        if (displayed != null) { displayed.recycle(); displayed = null; }
        updateButtons();
    }

    private void updateButtons() {
        previous.setEnabled(!busy && pageCount > 0 && currentPage > 0);
        next.setEnabled(!busy && pageCount > 0 && currentPage + 1 < pageCount);
    }

    void closeDocument() {
        if (renderer != null) { try { renderer.close(); } catch (RuntimeException ignored) {} renderer = null; }
        if (documentFile != null) { try { documentFile.close(); } catch (IOException ignored) {} documentFile = null; }
    }

    @Override public void onSaveInstanceState(Bundle state) {
        // Only the page index is saved; the document itself is reopened and checked after
        // recreation.
        state.putInt("pdf_page", currentPage); super.onSaveInstanceState(state);
    }

    @Override public void onDestroy() {
        // Bumping generation makes any in-flight task discard its result, and queuing
        // closeDocument on PDF_WORKER keeps the close from landing in the middle of a render.
        destroyed = true; generation.incrementAndGet(); image.setImageDrawable(null);
        if (displayed != null) { displayed.recycle(); displayed = null; }
        PDF_WORKER.execute(this::closeDocument); super.onDestroy();
    }

    /**
     * Checked exception whose message is the exact text shown to the user.
     */
    private static final class PreviewFailure extends Exception {
        PreviewFailure(String text) { super(text); }
    }
}
