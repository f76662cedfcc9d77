// Plays a plugin that depends on Redact: starts the stand-in server with the built plugin jar, then for
// each line of standard input prints what RedactAPI answers. End the input to stop the server.
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import priv.seventeen.artist.redact.api.RedactAPI;
import standin.StandInServer;

public class RedactExample {

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("target/Redact-1.0.0.jar"), new File("."));
        if (!server.start()) {
            System.exit(1);
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            System.out.println("text:            " + line);
            System.out.println("checkLocal:      " + RedactAPI.checkLocal(line));
            System.out.println("contains:        " + RedactAPI.contains(line));
            System.out.println("sanitize:        " + RedactAPI.sanitize(line));
            System.out.println("check(cloud):    " + RedactAPI.check(line, true).get());
            System.out.println("sanitize(cloud): " + RedactAPI.sanitize(line, true).get());
        }
        server.stop();
    }
}
