/*
 * Build constants; AppUpdater builds update download URLs from this SERVER_URL.
 */
package com.id5.bargain;

final class BuildVariant {
    static final boolean PUBLIC_PREVIEW = Boolean.getBoolean("id5.preview");
    static final String SERVER_URL = System.getProperty("id5.server", "https://203.0.113.10/id5-api");
}
