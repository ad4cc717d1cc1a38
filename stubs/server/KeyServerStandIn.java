/*
 * Stand-in for the key-management server and the statistics service the SDK talks to. Both are
 * servers that command other machines, so this one only serves, on 127.0.0.1, the requests the
 * SDK makes before it needs its secure element:
 * - GET  {manufacturer}/{model}/{release}/{sdk}/                device eligibility
 * - GET  event-names/{manufacturer}/{model}/{release}/{sdk}/{app}/   event names to track
 * - POST v1/setup                                              first step of an endpoint setup
 * Answers are computed from the request. Point the SDK at it with the system property
 * mobilekeys.serverUrl set to url().
 */
package server;

import com.assaabloy.mobilekeys.common.invitation.InvitationCode;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.belnoren.Event;

public class KeyServerStandIn {
    private static final String[] OPENING_TYPES = {"BLE_SEAMLESS", "BLE_TG", "BLE_TAP", "BLE_APP", "NFC"};

    private final HttpServer server;
    private final Set<String> refusedModels = new HashSet<>();
    private final Set<String> mutedEvents = new HashSet<>();
    private final List<String> requests = new ArrayList<>();

    public KeyServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        KeyServerStandIn standIn = new KeyServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        standIn.start();
        System.out.println("Key server stand-in at " + standIn.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Devices of this model are refused every way of opening.
     */
    public void refuseModel(String model) {
        refusedModels.add(model);
    }

    /**
     * This event is left out of the event names.
     */
    public void muteEvent(String label) {
        mutedEvents.add(label);
    }

    /**
     * "METHOD path" of each request so far.
     */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        synchronized (this) {
            requests.add(method + " " + path);
        }
        List<String> segments = Arrays.asList(path.split("/"));
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (segments.get(0).equals("v1")) {
                if (method.equals("POST") && path.equals("v1/setup")) {
                    setup(exchange, body);
                } else {
                    respond(exchange, 501, "{\"error\":\"" + method + " " + path + " needs an endpoint\"}");
                }
            } else if (segments.get(0).equals("event-names") && segments.size() == 6) {
                eventNames(exchange);
            } else if (segments.size() == 4) {
                eligibility(exchange, segments.get(1));
            } else {
                respond(exchange, 404, "{}");
            }
        }
    }

    private void eligibility(HttpExchange exchange, String model) throws IOException {
        String support = refusedModels.contains(model) ? "BLACKLISTED" : "VERIFIED";
        Map<String, String> performance = new LinkedHashMap<>();
        for (String type : OPENING_TYPES) {
            performance.put(type, support);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("performance", performance);
        answer.put("rssiCompensation", "NORMAL");
        respond(exchange, 200, new Gson().toJson(answer));
    }

    private void eventNames(HttpExchange exchange) throws IOException {
        List<String> events = new ArrayList<>();
        for (Event.EventType type : Event.EventType.values()) {
            if (!mutedEvents.contains(type.getLabel())) {
                events.add(type.getLabel());
            }
        }
        respond(exchange, 200, new Gson().toJson(Map.of("events", events)));
    }

    /**
     * A well-formed code starts an AKE: select the Seos applet, then a GENERAL AUTHENTICATE that
     * carries the code's random part as the server's challenge.
     */
    private void setup(HttpExchange exchange, String body) throws IOException {
        String code;
        byte[] decoded;
        try {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            code = request.get("invitationCode").getAsString();
            decoded = InvitationCode.decode(code);
        } catch (RuntimeException e) {
            respond(exchange, 404, "{\"error\":\"unknown invitation code\"}");
            return;
        }
        byte[] challenge = Arrays.copyOfRange(decoded, 1, decoded.length);
        Map<String, Object> command = new LinkedHashMap<>();
        command.put("commandType", "AKE");
        command.put("setupId", HexUtils.toHex(decoded));
        command.put("apdus", List.of(
                SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toHexString(),
                SeosApduFactory.getChallengeCommand((byte) 0x80, challenge).toHexString()));
        respond(exchange, 200, new Gson().toJson(command));
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
