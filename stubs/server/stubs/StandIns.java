/*
 * Starts all the server stand-ins together on 127.0.0.1: the dispatch server (DispatchServer)
 * first, then the HTTP stand-ins (HttpStandIns: token sign-in, road service, map tiles), whose
 * address goes into the dispatch server's login reply. main runs them alone and prints the ports
 * and the seed's drivers.
 */
package stubs;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandIns {
    public final DispatchServer dispatch;
    public final HttpStandIns http;

    private StandIns(DispatchServer dispatch, HttpStandIns http) {
        this.dispatch = dispatch;
        this.http = http;
    }

    /** Starts both on the given ports (0: any free one), with the seed's data. */
    public static StandIns start(Path seed, int dispatchPort, int httpPort) throws IOException {
        DispatchServer dispatch = new DispatchServer(seed);
        dispatch.start(dispatchPort);
        HttpStandIns http = new HttpStandIns(dispatch);
        dispatch.setHttpBase("http://127.0.0.1:" + http.start(httpPort));
        return new StandIns(dispatch, http);
    }

    /** Starts both on free ports with stubs/seed.txt (the project root being the working directory). */
    public static StandIns start() throws IOException {
        return start(Paths.get("stubs", "seed.txt"), 0, 0);
    }

    public void stop() throws IOException {
        http.stop();
        dispatch.stop();
    }

    /** Arguments: [seed file] [dispatch port] [HTTP port]; by default stubs/seed.txt and free ports. */
    public static void main(String[] args) throws Exception {
        StandIns s = start(Paths.get(args.length > 0 ? args[0] : "stubs/seed.txt"),
                args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("dispatch server: 127.0.0.1:" + s.dispatch.port());
        System.out.println("token sign-in, road service, map tiles: http://127.0.0.1:" + s.http.port()
                + " (app preference sfurl=127.0.0.1:" + s.http.port() + ")");
        for (DispatchServer.Driver d : s.dispatch.drivers())
            System.out.println("driver " + d.login + " / " + d.password + ", token " + d.token + ", board " + d.board
                    + ", company " + d.companyId);
        Thread.currentThread().join();
    }
}
