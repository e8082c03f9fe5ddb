/*
 * Receives WebView script results for a browser control session. Kind 0 closes a pending menu
 * read; other kinds validate a bookmark-save receipt and report the outcome through
 * completeBookmark. Each result is ignored unless the inline shell is ready and the session still
 * treats this epoch as current.
 */
package com.example.vpnpreview;

import android.webkit.ValueCallback;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JsResultCallback implements ValueCallback {
    public final int kind;
    public final MainActivity activity;
    public final BrowserControlSession session;
    public final long epoch;

    public JsResultCallback(MainActivity activity, BrowserControlSession session, long epoch, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
        this.epoch = epoch;
    }

    @Override
    public final void onReceiveValue(Object value) {
        switch (kind) {
            case 0 -> {
                String result = (String) value;
                if (activity.inlineShellReady()) {
                    if (session.menuReadCurrent(activity, epoch, android.os.SystemClock.elapsedRealtime())) {
                        // The pending flag is cleared only while the read is still current for
                        // this epoch.
                        session.menuReadPending = false;
                        if (!"true".equals(result)) {
                            "false".equals(result);
                        }
                    }
                }
            }
            default -> {
                String result = (String) value;
                if (activity.inlineShellReady()) {
                    long now = android.os.SystemClock.elapsedRealtime();
                    if (session.bookmarkCurrent(activity, epoch, now)) {
                        boolean ok = false;
                        String error = "invalid_receipt";
                        // A null, over-2048-character or unparsable result keeps ok false with the
                        // invalid_receipt error.
                        if (result != null && result.length() <= 2048) {
                            try {
                                Object parsed = new JSONTokener(result).nextValue();
                                // The script returns JSON.stringify output, so the raw value is a
                                // JSON string holding JSON; requiring the re-quoted text to equal
                                // the raw value and the text to match a fixed shape rejects extra
                                // keys, reordering and unusual escaping.
                                if (parsed instanceof String text
                                        && JSONObject.quote(text).equals(result)
                                        && text.matches("\\{\"ok\":(?:true|false),\"error\":\"[a-z_]{0,64}\"\\}")) {
                                    JSONObject receipt = new JSONObject(text);
                                    Object receiptOk = receipt.opt("ok");
                                    Object receiptError = receipt.opt("error");
                                    // The decoded object must have exactly these two keys, a
                                    // Boolean ok, and an error that is empty or one of the listed
                                    // codes; any other code leaves the result as invalid_receipt.
                                    if (receipt.length() == 2 && receiptOk instanceof Boolean
                                            && receiptError instanceof String receiptErrorText
                                            && (receiptErrorText.isEmpty()
                                            || Arrays.asList(
                                            "invalid_bookmark", "module_unavailable", "save_failed",
                                            "save_unconfirmed", "storage_read_failed",
                                            "record_too_large", "invalid_json", "invalid_schema",
                                            "invalid_ids", "invalid_web", "bookmark_limit",
                                            "random_unavailable", "id_collision",
                                            "storage_write_failed", "readback_mismatch",
                                            "readback_failed"
                                    ).contains(receiptErrorText))) {
                                        // Success needs ok true and an empty error. ok false with
                                        // an empty error becomes save_failed, and ok true with a
                                        // listed error such as bookmark_limit counts as a failure
                                        // carrying that error.
                                        ok = Boolean.TRUE.equals(receiptOk) && receiptErrorText.isEmpty();
                                        error = ok ? "" : receiptErrorText.isEmpty() ? "save_failed" : receiptErrorText;
                                    }
                                }
                            } catch (JSONException ignored) {
                                // 无法解析的回执按 invalid_receipt 处理。
                            }
                        }
                        // Reached whenever the bookmark is still current, so every outcome,
                        // invalid_receipt included, is reported back to the session.
                        session.completeBookmark(activity, epoch, android.os.SystemClock.elapsedRealtime(), ok, error);
                    }
                }
            }
        }
    }
}
