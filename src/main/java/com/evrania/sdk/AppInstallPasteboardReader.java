/*
 * Defines the single hook that turns an Android Context into a clipboard read result.
 */
package com.evrania.sdk;

import android.content.Context;

/**
 * 平台剪贴板读取契约。
 */
public interface AppInstallPasteboardReader {
    AppInstallPasteboardReadResult read(Context context);
}
