/*
 * Build constants; AppUpdater builds update download URLs from this SERVER_URL.
 */
package com.id5.bargain;

final class BuildVariant {
    static final boolean PUBLIC_PREVIEW = false;
    static final String SERVER_URL = "https://203.0.113.10/id5-api";
}
