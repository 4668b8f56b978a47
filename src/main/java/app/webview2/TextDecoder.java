package app.webview2;

/**
 * Second layer of the hidden-string codec. Its keys are not part of this source tree, so a text
 * passes through it unchanged.
 */
public final class TextDecoder {

    public static String decodeText(String s) {
        return s;
    }
}
