package app.qrcode.main;

public final class MainState {

    public static boolean ready;
}
