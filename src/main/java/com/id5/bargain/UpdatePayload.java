/*
 * Streams a downloaded update into a part file and checks it against the release description:
 * copy refuses a body longer than sizeBytes, reports progress, then checks the exact size and
 * SHA-256 before moving the part onto the target; a failed copy leaves no part file. matches
 * repeats the same size and hash check on a file already in place.
 */
package com.id5.bargain;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

final class UpdatePayload {
    interface Progress {
        void update(long done, long total);
    }

    private UpdatePayload() {}

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) text.append(String.format("%02x", value & 0xff));
        return text.toString();
    }

    static boolean matches(File file, AppUpdate update) throws Exception {
        if (!file.isFile() || file.length() != update.sizeBytes) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = Files.newInputStream(file.toPath())) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = stream.read(chunk)) != -1) digest.update(chunk, 0, read);
        }
        return update.sha256.equals(hex(digest.digest()));
    }

    static void copy(InputStream stream, File part, File target, AppUpdate update,
                     Progress progress) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long done = 0;
        try {
            try (OutputStream out = Files.newOutputStream(part.toPath())) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    done += read;
                    if (done > update.sizeBytes) throw new IOException("Update larger than declared");
                    out.write(chunk, 0, read);
                    digest.update(chunk, 0, read);
                    if (progress != null) progress.update(done, update.sizeBytes);
                }
            }
            if (done != update.sizeBytes) throw new IOException("Update size mismatch");
            if (!update.sha256.equals(hex(digest.digest()))) {
                throw new IOException("Update hash mismatch");
            }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(part.toPath());
        }
    }
}
