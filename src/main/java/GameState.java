/**
 * What kind of web link the menu offers: 0 is the address in the language file, which
 * GameMidlet.openUrl opens; any other value offers none.
 */
public class GameState {

    public static int linkType = 0;
}
