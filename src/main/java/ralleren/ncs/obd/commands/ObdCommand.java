package ralleren.ncs.obd.commands;

/**
 * The OBD-II requests that the link sends, and the starts of their replies once spaces are removed.
 */
public class ObdCommand {
    public static final String getSpeed                = "010D";
    public static final String getCodesClearedDistance = "0131";
    public static final String speed                   = "410D";
    public static final String codesClearedDistance    = "4131";
}
