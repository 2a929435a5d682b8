// Stand-in for the EllyPOS payment-gateway cloud that EllyService calls (authentication, payments,
// cancel, void, terminal list). Test code only: plain HTTP on 127.0.0.1 at a free port; a test sets
// the app's ELLYPOS_URL setting to url().
//
// It keeps the payments the ECR starts and answers their state as the cloud would. Only the card
// terminal decides a payment; there is none here, so a started payment stays PENDING (and turns
// EXPIRED after its mustAcceptBy) until the test's own call terminal(...) settles it.
package si.valrinia.POS_local.ellypos;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class EllyCloudServer {

    private static final String AUTH = "/payment-gateway/auth/rest/ecr/";
    private static final String PAYMENT = "/payment-gateway/ecr/rest/payment";
    private static final String TERMINALS = "/payment-gateway/ecr/rest/terminals";

    /** One payment or void as the cloud keeps it. */
    public static class Payment {
        public String ecrTransactionId, terminalId, referenceNo, currency, amount, status, failureReason, mustAcceptBy;
        public String voids;
        public Map<String, Object> slip;
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final String ecrId, secret;
    private final Set<String> terminals = new HashSet<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Payment> payments = new LinkedHashMap<>();

    private EllyCloudServer(String ecrId, String secret, String terminalId) throws IOException {
        this.ecrId = ecrId;
        this.secret = secret;
        terminals.add(terminalId);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** An ECR with this id and secret, and one terminal. */
    public static EllyCloudServer start(String ecrId, String secret, String terminalId) throws IOException {
        return new EllyCloudServer(ecrId, secret, terminalId);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized Payment payment(String id) {
        return payments.get(id);
    }

    public synchronized List<Payment> payments() {
        return new ArrayList<>(payments.values());
    }

    /** What the card terminal reports: a final status, and for SUCCESS the copy slip text. */
    public synchronized void terminal(String id, String status, String copySlipNarrow) {
        Payment p = payments.get(id);
        p.status = status;
        if (copySlipNarrow != null) {
            Map<String, Object> copy = new LinkedHashMap<>();
            copy.put("textDataNarrow", copySlipNarrow);
            copy.put("textDataWide", copySlipNarrow);
            p.slip = new LinkedHashMap<>();
            p.slip.put("copy", copy);
            p.slip.put("original", copy);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if (path.startsWith(AUTH) && path.endsWith("/authenticate") && method.equals("POST")) {
                String id = URLDecoder.decode(path.substring(AUTH.length(), path.length() - "/authenticate".length()), "UTF-8");
                JsonObject body = body(ex);
                if (!ecrId.equals(id) || body == null || !body.has("secret") || !secret.equals(body.get("secret").getAsString())) {
                    send(ex, 401, error("Invalid ECR credentials"));
                    return;
                }
                // The jwt handed out is a random UUID, not a signed JSON Web Token of three
                // dot-separated parts. The token check below only looks it up in the set, so a
                // token is accepted for as long as this server runs, whatever expiresOn says.
                String jwt = UUID.randomUUID().toString();
                tokens.add(jwt);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("jwt", jwt);
                out.put("expiresOn", Instant.now().plusSeconds(3600).toString());
                send(ex, 200, out);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                send(ex, 401, error("Not authenticated"));
                return;
            }
            if (path.equals(TERMINALS) && method.equals("GET")) {
                List<Object> list = new ArrayList<>();
                for (String t : terminals) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("terminalId", t);
                    list.add(m);
                }
                send(ex, 200, list);
                return;
            }
            if (path.equals(PAYMENT) && method.equals("POST")) {
                Payment p = gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), Payment.class);
                if (p == null || p.ecrTransactionId == null || payments.containsKey(p.ecrTransactionId)) {
                    send(ex, 409, error("Missing or repeated ecrTransactionId"));
                } else if (!terminals.contains(p.terminalId)) {
                    send(ex, 404, error("Unknown terminal " + p.terminalId));
                } else if (p.amount == null || !p.amount.matches("\\d+\\.\\d{2}")) {
                    send(ex, 400, error("Invalid amount " + p.amount));
                } else {
                    p.status = "PENDING";
                    payments.put(p.ecrTransactionId, p);
                    send(ex, 200, p);
                }
                return;
            }
            if (path.startsWith(PAYMENT + "/")) {
                String[] parts = path.substring(PAYMENT.length() + 1).split("/");
                String id = URLDecoder.decode(parts[0], "UTF-8");
                String action = parts.length > 1 ? parts[1] : "";
                if (action.equals("void") && method.equals("POST")) {
                    JsonObject body = body(ex);
                    Payment original = body == null ? null : payments.get(body.get("ecrTransactionId").getAsString());
                    if (original == null || !"SUCCESS".equals(original.status) || payments.containsKey(id)) {
                        send(ex, 409, error("Nothing to void"));
                        return;
                    }
                    Payment v = new Payment();
                    v.ecrTransactionId = id;
                    v.terminalId = original.terminalId;
                    v.currency = original.currency;
                    v.amount = original.amount;
                    v.voids = original.ecrTransactionId;
                    v.mustAcceptBy = body.has("mustAcceptBy") ? body.get("mustAcceptBy").getAsString() : null;
                    v.status = "PENDING";
                    payments.put(id, v);
                    send(ex, 200, v);
                    return;
                }
                Payment p = payments.get(id);
                if (p == null) {
                    send(ex, 404, error("Unknown payment " + id));
                    return;
                }
                expire(p);
                if (action.isEmpty() && method.equals("GET")) {
                    send(ex, 200, p);
                } else if (action.equals("resend-notification") && method.equals("GET")) {
                    send(ex, 200, p);
                } else if (action.equals("cancel") && method.equals("POST")) {
                    if (!"PENDING".equals(p.status)) {
                        send(ex, 409, error("Payment is " + p.status));
                        return;
                    }
                    p.status = "CANCELLED";
                    send(ex, 200, p);
                } else {
                    send(ex, 404, error("No such call"));
                }
                return;
            }
            send(ex, 404, error("No such call"));
        } catch (RuntimeException e) {
            send(ex, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private static void expire(Payment p) {
        if ("PENDING".equals(p.status) && p.mustAcceptBy != null && Instant.parse(p.mustAcceptBy).isBefore(Instant.now()))
            p.status = "EXPIRED";
    }

    private JsonObject body(HttpExchange ex) {
        return gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message", message);
        return m;
    }

    private void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
