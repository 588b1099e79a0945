/**
 * Hands the canvas the screen it runs: GameObject.reset passes itself here, and from the next
 * frame GameCore runs that screen's onUpdate and render.
 */
public class Scheduler {

    public static void add(GameObject screen) {
        if (GameCore.current != screen) {
            screen.screen = GameCore.instance;
            GameCore.current = screen;
            screen.onStart();
        }
    }
}
