/** Build-time settings of the game. */
public final class Config {
    /** segments of road per hill point of the terrain; above 0 */
    public static int trackScale = 4;
}
