/*
 * Saves the payload of a data URI as a file. run() first resolves its fixed texts through
 * decodeText and TextDecoder, then both switch branches run the same steps: request storage
 * permissions, name the file if no name was given, strip the URI header, check that the target
 * path stays in the download folder, write the data through AppConfig.writeDataUri, and replace an
 * unknown suffix with a detected extension. It ends with a toast and a media scan. Each failure
 * ends in a toast, except a missing storage permission, which ends with nothing written and
 * nothing shown.
 */
package app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import app.webview2.TextDecoder;
import app.webview2.WebViewActivity;

import config.AppConfig;

import files.FileExtensionHelper;

import media.DisplayConfig;

import permissions.PermissionCompat;

import pnmu.vby2.R;

import ui.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

public final class DownloadTask implements Runnable {

    /**
     * Only selects a switch branch, and both branches do the same work, so its value does not
     * change the outcome.
     */
    public final int action;
    public final Context context;
    public final String fileName;
    /**
     * A URI such as "data:image/png;base64,AAAA"; the header before the first comma is removed
     * before writing.
     */
    public final String dataUri;

    public DownloadTask(Context c, String fileName, String dataUri, int action) {
        this.action = action;
        this.context = c;
        this.fileName = fileName;
        this.dataUri = dataUri;
    }

    public static void sink(String k, String alt) {
    }

    public static String getEmpty() {
        return "";
    }

    /**
     * Appending "x" and taking the parent gives the canonical folder of the prefix, whether or not
     * the prefix ends in a separator. The file's canonical parent must equal it: with prefix
     * "/d/", the path "/d/../a.png" resolves to "/a.png", whose parent "/" is not "/d", so it
     * returns false, and "/d/sub/a.png" fails the same way.
     */
    private static boolean isInsideFolder(String prefix, String path) throws IOException {
        File base = new File(prefix + "x").getCanonicalFile().getParentFile();
        File target = new File(path).getCanonicalFile();
        return base != null && base.equals(target.getParentFile());
    }

    /**
     * Base64-decodes the input and keeps the element at index 1 of the split. On any failure, such
     * as bad Base64 or too few pieces, it returns the input unchanged; otherwise escaped quotes
     * are turned back into plain quotes.
     */
    public static String decodeText(String input) {
        try {
            Parcel.obtain();
            byte[] raw = Base64.decode(input, Base64.DEFAULT);
            Looper.getMainLooper();
            String str = new String(raw);
            getEmpty();
            Resources.getSystem();
            String[] sp = str.split("");
            System.nanoTime();
            input = sp[1];
        } catch (Exception e) {
            getEmpty();
            return input;
        }
        getEmpty();
        Locale.getDefault();
        getEmpty();
        Thread.currentThread();
        String str3 = input.replace("\\'", "'");
        Collections.emptySet();
        getEmpty();
        getEmpty();
        sink("\n", "\n");
        input = str3.replace("", "\n");
        Thread.currentThread();
        getEmpty();
        sink("", "");
        getEmpty();
        input = input.replace("", "");
        SystemClock.elapsedRealtime();
        getEmpty();
        return input;
    }

    @Override
    public final void run() {
        // Every message, folder and name part below comes from decodeText and is then passed
        // through TextDecoder.
        String alphabet = TextDecoder.decodeText(decodeText(""));
        String namePrefix = TextDecoder.decodeText(decodeText(""));
        int action = this.action;
        String targetPrefix = TextDecoder.decodeText(decodeText(""));
        String tooLargeMessage = TextDecoder.decodeText(decodeText(""));
        String targetDir = TextDecoder.decodeText(decodeText(""));
        String dataUri = this.dataUri;
        String unsupportedMessage = TextDecoder.decodeText(decodeText(""));
        String requestedPermission = TextDecoder.decodeText(decodeText(""));
        String fileName = this.fileName;
        String errorMessage = TextDecoder.decodeText(decodeText(""));
        Context context = this.context;
        String checkedPermission = TextDecoder.decodeText(decodeText(""));
        String unknownSuffix = TextDecoder.decodeText(decodeText(""));

        switch (action) {
            case 0:
                save: {
                    try {
                        // On API levels above 21, when the check returns anything but 0, both
                        // permissions are requested. If checkStoragePermission then reports false,
                        // nothing is written and no message is shown.
                        if (Build.VERSION.SDK_INT > 21 && PermissionCompat.check(context, checkedPermission) != 0) {
                            PermissionCompat.request((Activity) context, new String[]{requestedPermission, checkedPermission});
                        }
                        if (((WebViewActivity) context).checkStoragePermission()) {
                            if (fileName.equals("")) {
                                // Name the file after the data URI's MIME type with a random suffix
                                String mimeType = dataUri.substring(0, dataUri.indexOf(";")).substring(dataUri.indexOf(":") + 1);
                                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                                // A MIME type with no known extension cannot be named, so the save
                                // stops with the unsupported message.
                                if (ext == null) {
                                    ToastHelper.show(context, unsupportedMessage);
                                    break save;
                                }
                                StringBuilder sb2 = new StringBuilder();
                                Random rand = new Random();
                                StringBuilder randomPart = new StringBuilder(4);
                                for (int i = 0; i < 4; i++) {
                                    // nextInt(36) yields 0 to 35, so the alphabet needs at least
                                    // 36 characters; a shorter one throws, and the outer catch
                                    // shows the error message.
                                    randomPart.append(alphabet.charAt(rand.nextInt(36)));
                                }
                                // The name is the prefix, four random characters, a dot and the
                                // extension, for example the prefix followed by "k3q9.png".
                                fileName = sb2.append(new StringBuilder(namePrefix).append(randomPart).toString())
                                        .append(".").append(ext).toString();
                            }
                            // A name without a dot is refused with the unsupported message.
                            if (fileName.contains(".")) {
                                if (dataUri.contains(",")) {
                                    try {
                                        // Keeps only the payload after the first comma.
                                        // OutOfMemoryError is an Error rather than an Exception,
                                        // so the outer catch would miss it; this inner catch turns
                                        // it into the too-large message.
                                        dataUri = dataUri.substring(dataUri.indexOf(",") + 1);
                                    } catch (OutOfMemoryError tooBig) {
                                        ToastHelper.show(context, tooLargeMessage);
                                        break save;
                                    }
                                }
                                File file = new File(targetDir);
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                String path = targetPrefix + fileName;
                                // Refuses a name that would leave the target folder, such as one
                                // with "../" or a subfolder in it.
                                if (!isInsideFolder(targetPrefix, path)) {
                                    ToastHelper.show(context, unsupportedMessage);
                                    break save;
                                }
                                AppConfig.writeDataUri(dataUri, path);
                                // After writing, a file ending in the unknown suffix is renamed
                                // with the extension FileExtensionHelper detects from its
                                // contents; for example, the suffix becomes ".pdf" and path then
                                // points at the new name.
                                if (path.endsWith(unknownSuffix)) {
                                    new FileExtensionHelper(context);
                                    String renamed = path.replace(unknownSuffix, "." + FileExtensionHelper.getExtension(new File(path)));
                                    new File(path).renameTo(new File(renamed));
                                    path = renamed;
                                }
                                // The toast shows the final path, and the scan makes the new file
                                // visible to media apps.
                                ToastHelper.show(context, String.format(context.getString(R.string.v4sy), path));
                                DisplayConfig.scanFile(context, new File(path));
                            } else {
                                ToastHelper.show(context, unsupportedMessage);
                            }
                        }
                    } catch (Exception e) {
                        // Any Exception in the steps above ends with the error message; no partial
                        // file is cleaned up here.
                        ToastHelper.show(context, errorMessage);
                    }
                }
                return;
            default:
                // Runs the same steps as case 0, so a change to the save logic has to be made in
                // both branches.
                save: {
                    try {
                        if (Build.VERSION.SDK_INT > 21 && PermissionCompat.check(context, checkedPermission) != 0) {
                            PermissionCompat.request((Activity) context, new String[]{requestedPermission, checkedPermission});
                        }
                        if (((WebViewActivity) context).checkStoragePermission()) {
                            if (fileName.equals("")) {
                                // Name the file after the data URI's MIME type with a random suffix
                                String mimeType = dataUri.substring(0, dataUri.indexOf(";")).substring(dataUri.indexOf(":") + 1);
                                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                                if (ext == null) {
                                    ToastHelper.show(context, unsupportedMessage);
                                    break save;
                                }
                                StringBuilder sb2 = new StringBuilder();
                                Random rand = new Random();
                                StringBuilder randomPart = new StringBuilder(4);
                                for (int i = 0; i < 4; i++) {
                                    randomPart.append(alphabet.charAt(rand.nextInt(36)));
                                }
                                fileName = sb2.append(new StringBuilder(namePrefix).append(randomPart).toString())
                                        .append(".").append(ext).toString();
                            }
                            if (fileName.contains(".")) {
                                if (dataUri.contains(",")) {
                                    try {
                                        dataUri = dataUri.substring(dataUri.indexOf(",") + 1);
                                    } catch (OutOfMemoryError tooBig) {
                                        ToastHelper.show(context, tooLargeMessage);
                                        break save;
                                    }
                                }
                                File file = new File(targetDir);
                                if (!file.exists()) {
                                    file.mkdirs();
                                }
                                String path = targetPrefix + fileName;
                                if (!isInsideFolder(targetPrefix, path)) {
                                    ToastHelper.show(context, unsupportedMessage);
                                    break save;
                                }
                                AppConfig.writeDataUri(dataUri, path);
                                if (path.endsWith(unknownSuffix)) {
                                    new FileExtensionHelper(context);
                                    String renamed = path.replace(unknownSuffix, "." + FileExtensionHelper.getExtension(new File(path)));
                                    new File(path).renameTo(new File(renamed));
                                    path = renamed;
                                }
                                ToastHelper.show(context, String.format(context.getString(R.string.v4sy), path));
                                DisplayConfig.scanFile(context, new File(path));
                            } else {
                                ToastHelper.show(context, unsupportedMessage);
                            }
                        }
                    } catch (Exception e) {
                        ToastHelper.show(context, errorMessage);
                    }
                }
                return;
        }
    }
}
