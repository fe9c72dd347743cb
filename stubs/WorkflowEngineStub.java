// Stand-in for the SpiffWorkflow process engine's message endpoint (the engine itself is not rebuilt here).
// Run: java stubs/WorkflowEngineStub.java <port> <api key>
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class WorkflowEngineStub {

    public static void main(String[] args) throws Exception {
        String apiKey = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/v1.0/messages/", exchange -> {
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Spiffworkflow-Api-Key"))) {
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            String messageName = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
            String payload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("Message " + messageName + ": " + payload);
            byte[] answer = ("{\"message_name\":\"" + messageName + "\",\"payload\":" + payload + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }
}
