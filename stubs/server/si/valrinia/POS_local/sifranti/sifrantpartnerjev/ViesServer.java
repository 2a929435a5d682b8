// Stand-in for the EU VIES REST service (https://ec.europa.eu/taxation_customs/vies/rest-api/ms/SI/vat/<number>)
// that ViesLookup asks. Test code only.
//
// It answers over TLS on 127.0.0.1:443 from the VAT register the test fills: a registered number gets
// isValid true with its name and address, any other number isValid false. Its certificate is the
// stand-ins' one (stubs/server/tls/stand-in.p12, which names ec.europa.eu), made the test JVM's trust
// store on start. The test JVM resolves ec.europa.eu to 127.0.0.1 (tools/hosts).
package si.valrinia.POS_local.sifranti.sifrantpartnerjev;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import si.valrinia.POS_local.update.UpdateServer;

public class ViesServer {

    private static final String PATH = "/taxation_customs/vies/rest-api/ms/SI/vat/";

    private final Map<String, String[]> register = new HashMap<>();
    private final HttpsServer https;

    private ViesServer() throws Exception {
        https = UpdateServer.serveTls(this::handle);
    }

    public static ViesServer start() throws Exception {
        return new ViesServer();
    }

    public void stop() {
        https.stop(0);
    }

    /** Registers a Slovene VAT payer; the address is one block, as VIES gives it. */
    public synchronized void register(String taxNumber, String name, String address) {
        register.put(taxNumber, new String[]{name, address});
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        JsonObject reply = new JsonObject();
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(PATH)) {
            String number = path.substring(PATH.length());
            String[] entry;
            synchronized (this) {
                entry = register.get(number);
            }
            status = 200;
            reply.addProperty("countryCode", "SI");
            reply.addProperty("vatNumber", number);
            reply.addProperty("isValid", entry != null);
            reply.addProperty("name", entry == null ? "---" : entry[0]);
            reply.addProperty("address", entry == null ? "---" : entry[1]);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
