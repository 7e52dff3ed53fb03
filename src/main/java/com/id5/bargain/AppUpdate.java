/*
 * Parses the release description returned by the update endpoint, or read back from the stored
 * release.json, into a checked value object. The type and range checks let later code use the
 * version, hash and size fields without checking them again.
 */
package com.id5.bargain;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The constructor is private, so instances come only from parse, after every field has been
 * checked.
 */
final class AppUpdate {
    final String versionName;
    final long versionCode;
    final int minSdk;
    final long sizeBytes;
    final String sha256;
    final String notes;

    private AppUpdate(String versionName, long code, int minSdk, long size,
                      String sha256, String notes) {
        this.versionName = versionName;
        this.versionCode = code;
        this.minSdk = minSdk;
        this.sizeBytes = size;
        this.sha256 = sha256;
        this.notes = notes;
    }

    /**
     * Returns null when available is false; throws IOException for any missing, mistyped or
     * out-of-range field.
     */
    static AppUpdate parse(JSONObject body) throws Exception {
        Object available = body.opt("available");
        // Checked with instanceof first, because getBoolean would also accept the strings "true"
        // and "false".
        if (!(available instanceof Boolean)) throw new IOException("Invalid release status");
        if (!body.getBoolean("available")) return null;
        String name = body.getString("version_name");
        String hash = body.getString("sha256");
        String notes = body.getString("release_notes");
        long code = integerField(body, "version_code");
        long size = integerField(body, "size_bytes");
        long sdk = integerField(body, "min_sdk");
        // For example, version_name 1.4.12, version_code 42, min_sdk 26, a 5 MB size, 64 lowercase
        // hex digits and non-empty notes pass; 1.4 or an uppercase hash fail.
        if (!"com.id5.bargain".equals(body.getString("package_name"))
                || !name.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")
                || code < 1 || code > 2_100_000_000L
                || sdk < 26 || sdk > 100
                || size < 1 || size > 20 * 1024 * 1024L
                || !hash.matches("[0-9a-f]{64}")
                || notes.length() < 1 || notes.length() > 5000) {
            throw new IOException("Invalid release metadata");
        }
        return new AppUpdate(name, code, (int) sdk, size, hash, notes);
    }

    private static long integerField(JSONObject body, String name) throws Exception {
        Object value = body.get(name);
        // Only Integer or Long values pass, so 42.0 or "42" throws instead of being coerced as
        // getLong would.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("Invalid release integer");
        }
        return ((Number) value).longValue();
    }

    boolean newerThan(long installedVersionCode) {
        return versionCode > installedVersionCode;
    }

    String downloadPath() {
        // parse has already limited versionName to digits and dots, so it goes into the query
        // unencoded.
        return "/v1/app-download?version=" + versionName;
    }
}
