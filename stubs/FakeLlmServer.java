// Stand-in for an OpenAI-compatible LLM server, for OpenRouter's video and image endpoints and for
// llama-server (OnDeviceEngine runs it from its native zip). Not the real services: every answer is
// computed from the request. Runs with the JDK alone:
//   java stubs/FakeLlmServer.java [--host 127.0.0.1] [--port 8080]   (port 0: a free one; the port is printed)
// Other llama-server arguments (--model, --ctx-size, ...) are accepted and ignored.
// Paths are matched by their ending, so any base works (http://host:port/v1, .../api/v1):
//   GET  .../models, GET /health, POST .../chat/completions (stream or not),
//   GET  .../videos/models, POST .../videos, GET .../videos/{id} (poll), GET .../videos/{id}/content,
//   GET  .../images/models, GET .../images/models/{author}/{slug}/endpoints, POST .../images (b64_json PNG).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class FakeLlmServer {
  static final Map<String, Integer> polls = new ConcurrentHashMap<>();
  static final Map<String, String> prompts = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    String host = "127.0.0.1";
    int port = 8080;
    for (int i = 0; i + 1 < args.length; i++) {
      if (args[i].equals("--host")) host = args[i + 1];
      if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
    }
    HttpServer s = HttpServer.create(new InetSocketAddress(host, port), 0);
    s.createContext("/", FakeLlmServer::handle);
    s.start();
    System.out.println("listening on " + host + ":" + s.getAddress().getPort());
  }

  static void handle(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path;
      Matcher vid = Pattern.compile(".*/videos/(vid-[0-9a-f]+)(/content)?$").matcher(path);
      if (path.endsWith("/health")) send(ex, 200, "{\"status\":\"ok\"}");
      else if (path.endsWith("/videos/models"))
        send(ex, 200, "{\"data\":[{\"id\":\"stub/clip\",\"name\":\"Stub Clip\",\"pricing_skus\":{\"per_second\":\"0.15\",\"per_second_audio\":\"0.20\"},"
            + "\"supported_durations\":[8,4],\"supported_resolutions\":[\"720p\",\"1080p\"],\"generate_audio\":true}]}");
      else if (path.endsWith("/images/models"))
        send(ex, 200, "{\"data\":[{\"id\":\"stub/sketch:free\",\"name\":\"Sketch\",\"created\":1},"
            + "{\"id\":\"stub/paint\",\"name\":\"Paint\",\"created\":3},{\"id\":\"stub/photo\",\"name\":\"Photo\",\"created\":2}]}");
      else if (path.endsWith("/endpoints")) {
        // a price per image computed from the model's name length: paint 0.04 $, photo 0.12 $ (in tokens)
        boolean photo = path.contains("/photo/");
        send(ex, 200, "{\"endpoints\":[{\"pricing\":[{\"billable\":\"output_image\",\"unit\":\"" + (photo ? "token" : "image")
            + "\",\"cost_usd\":" + (photo ? "0.0000930232558" : "0.04") + "}]}]}");
      } else if (path.endsWith("/images") && method.equals("POST")) {
        String prompt = field(body, "prompt");
        if (prompt.isEmpty()) { send(ex, 400, "{\"error\":{\"message\":\"prompt fehlt\"}}"); return; }
        String b64 = Base64.getEncoder().encodeToString(png(prompt, 64, 64));
        send(ex, 200, "{\"data\":[{\"b64_json\":\"" + b64 + "\"}],\"usage\":{\"cost\":" + (0.01 + prompt.length() / 1000.0) + "}}");
      } else if (path.endsWith("/videos") && method.equals("POST")) {
        String prompt = field(body, "prompt"), id = "vid-" + Integer.toHexString(prompt.hashCode() & 0xfffffff);
        prompts.put(id, body);
        send(ex, 200, "{\"id\":\"" + id + "\",\"status\":\"pending\",\"polling_url\":\"" + base + "/" + id + "\"}");
      } else if (vid.matches() && vid.group(2) != null) {
        send(ex, 200, "video:" + prompts.getOrDefault(vid.group(1), ""), "video/mp4");
      } else if (vid.matches()) {
        // the first poll says in_progress, the next completed
        int n = polls.merge(vid.group(1), 1, Integer::sum);
        String req = prompts.getOrDefault(vid.group(1), "{}"), dur = field(req, "duration");
        send(ex, 200, n < 2 ? "{\"status\":\"in_progress\"}" : "{\"status\":\"completed\",\"unsigned_urls\":[\"" + base + "/content\"],"
            + "\"generation_stats\":{\"duration_seconds\":" + (dur.isEmpty() ? "8" : dur) + "}}");
      } else if (path.endsWith("/models"))
        send(ex, 200, "{\"object\":\"list\",\"data\":[{\"id\":\"stub/echo\",\"name\":\"Echo\",\"pricing\":{\"prompt\":\"0.000001\",\"completion\":\"0.000002\"},\"context_length\":8192}]}");
      else if (path.endsWith("/chat/completions") && method.equals("POST")) chat(ex, body);
      else send(ex, 404, "{\"error\":{\"message\":\"unbekannt: " + path + "\"}}");
    } finally { ex.close(); }
  }

  /** Answers by quoting the last user message; streams it word by word when "stream" is true. */
  static void chat(HttpExchange ex, String body) throws IOException {
    String last = "";
    Matcher m = Pattern.compile("\"role\"\\s*:\\s*\"user\"\\s*,\\s*\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
    while (m.find()) last = m.group(1);
    String answer = "Du schriebst: " + last;
    int in = body.length() / 4, out = answer.length() / 4;
    String usage = "{\"prompt_tokens\":" + in + ",\"completion_tokens\":" + out + ",\"cost\":" + (in * 1e-6 + out * 2e-6) + "}";
    if (!body.replace(" ", "").contains("\"stream\":true")) {
      send(ex, 200, "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"" + answer + "\"}}],\"usage\":" + usage + "}");
      return;
    }
    ex.getResponseHeaders().set("Content-Type", "text/event-stream");
    ex.sendResponseHeaders(200, 0);
    try (OutputStream os = ex.getResponseBody()) {
      for (String w : answer.split("(?<= )")) {
        os.write(("data: {\"choices\":[{\"delta\":{\"content\":\"" + w + "\"}}]}\n\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
      }
      os.write(("data: {\"choices\":[],\"usage\":" + usage + "}\n\ndata: [DONE]\n\n").getBytes(StandardCharsets.UTF_8));
    }
  }

  /** A string or number field of a flat JSON body ("" when missing). */
  static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[0-9.]+)").matcher(json);
    return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : "";
  }

  static void send(HttpExchange ex, int code, String body) throws IOException { send(ex, code, body, "application/json"); }

  static void send(HttpExchange ex, int code, String body, String type) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, b.length);
    try (OutputStream os = ex.getResponseBody()) { os.write(b); }
  }

  /** A PNG whose pixels are computed from the text (a pattern, so it does not compress away). */
  static byte[] png(String text, int w, int h) throws IOException {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    int seed = text.hashCode();
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) { seed = seed * 1103515245 + 12345; img.setRGB(x, y, (seed >>> 8) ^ (x << 16) ^ (y << 8)); }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }
}
