/*
 * Stand-in for the race server: a game's server, not rebuilt here.
 * Run: java stubs/RaceServerStub.java [port]  (default 8082, the port RaceActivity's URL names)
 * It prints each getresults call (hash, coins, login) and answers OK. The URL's host,
 * race-server.example, reaches this machine through stubs/hosts (-Djdk.net.hosts.file).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class RaceServerStub {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 8082), 0);
		server.createContext("/getresults/", (HttpExchange exchange) -> {
			// /getresults/<hash>/<coins>/<login>/<pass>/
			String[] parts = exchange.getRequestURI().getPath().split("/", -1);
			System.out.println("result: hash=" + parts[2] + " coins=" + parts[3] + " login=" + parts[4]);
			byte[] ok = "OK".getBytes();
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		server.start();
		System.out.println("race server on " + server.getAddress().getPort());
	}
}
