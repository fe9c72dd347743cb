/*
 * Boots the integration app against an in-memory ActiveMQ broker and a local HTTP server that
 * stands in for the workflow engine's message endpoint. The server records each request in the
 * shared posts queue. It answers 500 while the shared failures counter is positive and 200
 * otherwise. Each test puts a payment status request on the request queue, then checks the POSTs
 * the route makes to that server.
 */
package org.example.seminarverwaltung_scil.paymentstatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import org.apache.camel.ProducerTemplate;
import org.example.seminarverwaltung_scil.PDASeminarverwIntegrationApp;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = PDASeminarverwIntegrationApp.class,
        properties = "camel.component.activemq.broker-url=vm://localhost?broker.persistent=false")
class PaymentStatusRouteTest {

    static final BlockingQueue<Map<String, Object>> posts = new LinkedBlockingQueue<>();
    static final AtomicInteger failures = new AtomicInteger();

    @DynamicPropertySource
    static void engineEndpoint(DynamicPropertyRegistry registry) throws Exception {
        HttpServer engine = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        engine.createContext("/v1.0/messages/", exchange -> {
            // The counter drops on every request, so set(n) fails exactly the next n deliveries;
            // for example, set(1) means the first request sees 1 and gets 500, and the next sees 0
            // and gets 200.
            int status = failures.getAndDecrement() > 0 ? 500 : 200;
            Map<String, Object> body = new ObjectMapper().readValue(exchange.getRequestBody(), Map.class);
            posts.add(Map.of("uri", exchange.getRequestURI().toString(), "method", exchange.getRequestMethod(),
                    "key", exchange.getRequestHeaders().getFirst("Spiffworkflow-Api-Key"), "body", body));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        engine.start();
        // This registration runs before the context starts, so the app's engine endpoint uses the
        // port the system picked for the bind to port 0.
        registry.add("wfms.rest.api.endpoint", () -> "http://localhost:" + engine.getAddress().getPort() + "/v1.0");
    }

    @Autowired
    ProducerTemplate producer;

    Map<String, Object> delivered(String seminarRegNr) throws Exception {
        // Waits up to 20 seconds; if no POST arrives, poll gives null and the following get fails
        // the test.
        Map<String, Object> post = posts.poll(20, TimeUnit.SECONDS);
        assertEquals("POST", post.get("method"));
        assertEquals(Map.of("seminarRegNr", seminarRegNr, "paymentStatus",
                Map.of("date", LocalDate.now().toString(), "amount", "1500.50", "currency", "EUR")), post.get("body"));
        return post;
    }

    @Test
    void requestIsAnsweredAndDeliveredToTheEngine() throws Exception {
        producer.sendBody("activemq:PaymentStatusRequestQueue", "{\"seminarRegNr\": \"SR-1\"}");
        Map<String, Object> post = delivered("SR-1");
        assertEquals("/v1.0/messages/payment_status_response?execution_mode=synchronous", post.get("uri"));
        assertEquals("pda-api-key", post.get("key"));
    }

    @Test
    void failedDeliveryGoesBackToTheRequestQueue() throws Exception {
        failures.set(1);
        producer.sendBody("activemq:PaymentStatusRequestQueue", "{\"seminarRegNr\": \"SR-2\"}");
        // The one 500 answer must cause a redelivery, so the same request has to reach the engine
        // twice.
        delivered("SR-2");
        delivered("SR-2");
    }

    @Test
    void retriesStopAtTheLimit() throws Exception {
        failures.set(Integer.MAX_VALUE);
        producer.sendBody("activemq:PaymentStatusRequestQueue", "{\"seminarRegNr\": \"SR-3\"}");
        // Four deliveries, the first plus three retries, are expected before the route gives up.
        for (int delivery = 0; delivery <= 3; delivery++) {
            delivered("SR-3");
        }
        assertNull(posts.poll(3, TimeUnit.SECONDS));
        // Both the counter and the queue are static and shared, so leaving failures positive would
        // fail deliveries in tests that run later.
        failures.set(0);
    }
}
