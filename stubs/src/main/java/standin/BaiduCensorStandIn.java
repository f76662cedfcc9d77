// Stand-in for Baidu's text censor, which cannot be reached here: the token and censor endpoints that
// Redact's BaiduTextClient calls, answering from a file of blocked words (one "word<TAB>label" a line).
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class BaiduCensorStandIn {

    private static final long TOKEN_LIFETIME_SECONDS = 2_592_000L;

    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final String apiKey;
    private final String secretKey;
    private final Map<String, String> labels;
    private final HttpServer server;

    /** Listens on 127.0.0.1:port (0 takes a free port) once started. */
    public BaiduCensorStandIn(int port, String apiKey, String secretKey, Map<String, String> labels) throws IOException {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        this.labels = labels;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oauth/2.0/token", exchange -> answer(exchange, token(query(exchange))));
        server.createContext("/rest/2.0/solution/v1/text_censor/v2/user_defined", exchange -> answer(exchange,
            censor(query(exchange).get("access_token"), form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private JsonObject token(Map<String, String> query) {
        JsonObject answer = new JsonObject();
        if (!"client_credentials".equals(query.get("grant_type")) || !apiKey.equals(query.get("client_id"))
            || !secretKey.equals(query.get("client_secret"))) {
            answer.addProperty("error", "invalid_client");
            answer.addProperty("error_description", "unknown client id or secret");
            return answer;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        tokens.add(token);
        answer.addProperty("access_token", token);
        answer.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        return answer;
    }

    private JsonObject censor(String token, Map<String, String> form) {
        JsonObject answer = new JsonObject();
        answer.addProperty("log_id", random.nextLong() & Long.MAX_VALUE);
        // Tokens are never removed or timed out here, so a token stays valid for as long as the
        // process runs, while Baidu's access tokens stop working once expires_in seconds have
        // passed.
        if (token == null || !tokens.contains(token)) {
            answer.addProperty("error_code", 110);
            answer.addProperty("error_msg", "Access token invalid or no longer valid");
            return answer;
        }
        String text = form.getOrDefault("text", "");
        JsonArray wordHits = new JsonArray();
        // Here the result comes only from literal substring matches against the word file, while
        // Baidu's censor also applies its own models and word lists.
        labels.forEach((word, label) -> {
            // Positions are inclusive code point ranges of every occurrence.
            JsonArray positions = new JsonArray();
            for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + 1)) {
                int start = text.codePointCount(0, at);
                JsonArray range = new JsonArray();
                range.add(start);
                range.add(start + word.codePointCount(0, word.length()) - 1);
                positions.add(range);
            }
            if (!positions.isEmpty()) {
                JsonObject wordHit = new JsonObject();
                wordHit.addProperty("keyword", word);
                wordHit.addProperty("label", label);
                wordHit.add("positions", positions);
                wordHits.add(wordHit);
            }
        });
        // Only the compliant (1) and non-compliant (2) outcomes can occur here, while Baidu can
        // also answer suspected (3) or failed (4).
        if (wordHits.isEmpty()) {
            answer.addProperty("conclusion", "合规");
            answer.addProperty("conclusionType", 1);
            return answer;
        }
        JsonObject hit = new JsonObject();
        hit.add("wordHitPositions", wordHits);
        JsonArray hits = new JsonArray();
        hits.add(hit);
        // One data item: the blocked-word list.
        JsonObject item = new JsonObject();
        item.addProperty("type", 11);
        item.addProperty("subType", 0);
        item.addProperty("msg", "存在屏蔽词");
        item.add("hits", hits);
        JsonArray data = new JsonArray();
        data.add(item);
        answer.addProperty("conclusion", "不合规");
        answer.addProperty("conclusionType", 2);
        answer.add("data", data);
        return answer;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return form(query == null ? "" : query);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Reads "word<TAB>label" lines; blank lines and lines starting with # are skipped. */
    public static Map<String, String> readWords(Path file) throws IOException {
        Map<String, String> labels = new LinkedHashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t", 2);
            if (!line.isBlank() && !line.startsWith("#")) {
                labels.put(parts[0].trim(), parts.length > 1 ? parts[1].trim() : "");
            }
        }
        return labels;
    }

    /** PORT API_KEY SECRET_KEY WORDS_FILE; runs until the process ends. */
    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: standin.BaiduCensorStandIn PORT API_KEY SECRET_KEY WORDS_FILE");
            System.exit(2);
        }
        BaiduCensorStandIn censor = new BaiduCensorStandIn(Integer.parseInt(args[0]), args[1], args[2], readWords(Path.of(args[3])));
        censor.start();
        System.out.println("Baidu censor stand-in on http://127.0.0.1:" + censor.port());
    }
}
