/*
 * Stand-in for the WEPS GUI program that the bootloader launches: it writes its arguments and its
 * working folder to gui-launched.txt in that folder, so that a launch can be seen.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

public class GuiStandIn {
    public static void main(String[] args) throws Exception {
        Files.writeString(Paths.get("gui-launched.txt"),
                String.join(" ", args) + "\n" + Paths.get("").toAbsolutePath() + "\n");
    }
}
