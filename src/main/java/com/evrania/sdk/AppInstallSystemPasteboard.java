/*
 * Supplies clipboard readers backed by the Android system clipboard. reader reads the text of the
 * first item of the primary clip and maps each failure to a read-result status. prefixedReader
 * wraps a fresh reader and also turns a matched value without an accepted prefix into an
 * invalid-format result.
 */
package com.evrania.sdk;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Android 系统剪贴板 reader 工厂。
 *
 * <p>该工厂位于平台实现层，负责读取 Android 主剪贴板并转换为标准读取结果，
 * 不参与安装归因的触发时机或频控决策。</p>
 */
public final class AppInstallSystemPasteboard {
    private AppInstallSystemPasteboard() {
    }

    /**
     * 只接受以给定前缀之一开头的剪贴板内容，其余内容视为格式无效；未给前缀时接受任何内容。
     */
    public static AppInstallPasteboardReader prefixedReader(final String... acceptedPrefixes) {
        return new AppInstallPasteboardReader() {
            @Override
            public AppInstallPasteboardReadResult read(Context context) {
                // Only MATCHED_VALUE results are filtered; no-access and empty results pass
                // through unchanged.
                AppInstallPasteboardReadResult result = AppInstallSystemPasteboard.reader().read(context);
                if (result.getStatus() != AppInstallPasteboardReadResult.Status.MATCHED_VALUE) {
                    return result;
                }
                String value = result.getValue();
                if (acceptedPrefixes == null || acceptedPrefixes.length == 0) {
                    return result;
                }
                // Null prefixes are skipped. With prefixes "evr:" and "x-", the text "x-42" is
                // returned as matched, while "42" becomes an invalidFormat result carrying "42".
                for (String acceptedPrefix : acceptedPrefixes) {
                    if (acceptedPrefix != null && value.startsWith(acceptedPrefix)) {
                        return result;
                    }
                }
                return AppInstallPasteboardReadResult.invalidFormat(value);
            }
        };
    }

    public static AppInstallPasteboardReader reader() {
        return new AppInstallPasteboardReader() {
            @Override
            public AppInstallPasteboardReadResult read(Context context) {
                // A missing ClipboardManager is reported as no access rather than as empty.
                ClipboardManager clipboardManager =
                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager == null) {
                    return AppInstallPasteboardReadResult.noAccess();
                }

                if (!clipboardManager.hasPrimaryClip()) {
                    return AppInstallPasteboardReadResult.empty();
                }
                // hasPrimaryClip alone is not relied on: a null clip or a clip with zero items is
                // also treated as empty.
                ClipData clipData = clipboardManager.getPrimaryClip();
                if (clipData == null || clipData.getItemCount() == 0) {
                    return AppInstallPasteboardReadResult.empty();
                }
                // Only item 0 is read, and coerceToText converts it to text using the context; any
                // further items are ignored.
                CharSequence text = clipData.getItemAt(0).coerceToText(context);
                String value = text == null ? null : text.toString();
                if (AppInstallTextUtils.isBlank(value)) {
                    return AppInstallPasteboardReadResult.empty();
                }
                return AppInstallPasteboardReadResult.matchedValue(value);
            }
        };
    }
}
