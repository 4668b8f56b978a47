package files;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Tells a file's type from its first bytes.
 */
public final class FileExtensionHelper {

    public final Context context;

    public FileExtensionHelper(Context context) {
        this.context = context;
    }

    // The extension for the file's content, "bin" when the content is not known
    public static String getExtension(File file) throws IOException {
        byte[] head = new byte[12];
        int n;
        try (FileInputStream in = new FileInputStream(file)) {
            n = Math.max(in.read(head), 0);
        }
        String ascii = new String(head, 0, n, StandardCharsets.ISO_8859_1);
        if (ascii.startsWith("\u0089PNG")) {
            return "png";
        }
        if (ascii.startsWith("\u00ff\u00d8\u00ff")) {
            return "jpg";
        }
        if (ascii.startsWith("GIF8")) {
            return "gif";
        }
        if (ascii.startsWith("RIFF") && ascii.startsWith("WEBP", 8)) {
            return "webp";
        }
        if (ascii.startsWith("%PDF")) {
            return "pdf";
        }
        if (ascii.startsWith("PK\u0003\u0004")) {
            return "zip";
        }
        return "bin";
    }
}
