package media;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public final class DisplayConfig {

    // Tells the media scanner of a saved file
    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
    }
}
