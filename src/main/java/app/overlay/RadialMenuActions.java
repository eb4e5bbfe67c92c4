package app.overlay;

/**
 * Maps a radial-menu item code (ScrimOverlay.OverlayMessage.code, 1 to 6 in arc order: auto,
 * language, re-translate, pause, open app, stop) to the action index ControlClickListener runs
 * (0 to 5). Any other code gives -1, which runs nothing.
 */
public final class RadialMenuActions {

    private RadialMenuActions() {}

    public static int actionIndex(int code) {
        return code >= 1 && code <= 6 ? code - 1 : -1;
    }
}
