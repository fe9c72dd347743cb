/*
 * Defines two Camel routes that exchange payment status over ActiveMQ. The first reads a JSON
 * request, keeps its seminarRegNr, prints a line to standard output, builds a mocked payment
 * status and publishes the JSON reply to the response queue. The second reads that reply, rebuilds
 * it as a payload and POSTs it to the workflow engine's message endpoint. A shared exception
 * handler puts failing messages back on the request queue with a retry counter header until the
 * configured maximum.
 */
package org.example.seminarverwaltung_scil.paymentstatus;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.jackson.JacksonDataFormat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PaymentStatusRoute extends RouteBuilder {

    // JMS Queue Config Props
    @Value("${jms.PaymentStatusRequestQueue}")
    private String paymStatusReqQueue;
    @Value("${jms.PaymentStatusResponseQueue}")
    private String paymStatusRespQueue;
    /**
     * Upper bound for the paymStatusRetries header checked by the exception handler.
     */
    @Value("${jms.PaymentStatusMaxRetries}")
    private int paymStatusMaxRetries;


    // BPMN Message Config Props
    @Value("${bpmn.paymentStatusRespMsg}")
    private String paymStatusRespMsgName;


    // WFMS Config Props
    @Value("${wfms.rest.api.endpoint}")
    private String wfmsApiEndpoint;
    /**
     * Sent as the API key header on each workflow engine call.
     */
    @Value("${wfms.rest.api.authBearerToken}")
    private String wfmsApiAuthBearerToken;

    @Override
    public void configure() {

        // Covers both routes: the failed exchange is marked handled and sent to the request queue,
        // not redelivered in place. With max 3, headers 0, 1 and 2 lead to re-queueing with the
        // counter raised to 1, 2 and 3. At 3 this handler no longer matches, and the default error
        // handling applies.
        onException(Exception.class)
                .onWhen((Exchange exchange) -> exchange.getMessage().getHeader("paymStatusRetries", 0, Integer.class) < paymStatusMaxRetries)
                .maximumRedeliveries(0)
                .handled(true)
                .process((Exchange exchange) -> exchange.getMessage().setHeader("paymStatusRetries",
                        exchange.getMessage().getHeader("paymStatusRetries", 0, Integer.class) + 1))
                .to("activemq:" + paymStatusReqQueue)
                .log(LoggingLevel.DEBUG, "Payment status request could not be received by PDA - Retry is required: ${body}")
                .stop();

        // SCIL -> PDA Message Flow
        from("activemq:" + paymStatusReqQueue)
                .unmarshal(new JacksonDataFormat(HashMap.class))
                .setHeader("seminarRegNr", simple("${body[seminarRegNr]}"))
                .setBody(simple("Payment Status Service Request for Seminar registration number: ${header.seminarRegNr}"))
                .to("stream:out")
                .process((Exchange exchange) -> {
                    // call payment status service - mocked in this demo
                    LocalDate actDate = LocalDate.now();
                    // Amount and currency are fixed. Only the date varies: today's date as
                    // yyyy-MM-dd from LocalDate.toString.
                    String paymAmount = "1500.50";
                    String paymCurrency = "EUR";
                    // Read from the header set earlier, because the body was replaced by the text
                    // line printed to standard output.
                    String seminarRegNr = exchange.getMessage().getHeader("seminarRegNr", String.class);

                    Map<String,Object> paymentStatus = new HashMap<String,Object>();
                    paymentStatus.put("date", actDate.toString());
                    paymentStatus.put("amount", paymAmount);
                    paymentStatus.put("currency", paymCurrency);

                    Map<String,Object> response = new HashMap<String,Object>();
                    // The response route reads the reply back by these same two keys, seminarRegNr
                    // and paymentStatus.
                    response.put("seminarRegNr", seminarRegNr.toString());
                    response.put("paymentStatus", paymentStatus);

                    exchange.getMessage().setBody(response);
                })
                .marshal().json()
                .to("activemq:" + paymStatusRespQueue);


        // SCIL <- PDA Message Flow
        from("activemq:" + paymStatusRespQueue)
                .unmarshal(new JacksonDataFormat(HashMap.class))
                .setHeader("CamelHttpMethod", constant("POST"))
                .setHeader("HTTP_CHARACTER_ENCODING", constant("UTF-8"))
                .setHeader("Content-Type", constant("application/json"))
                .setHeader("Spiffworkflow-Api-Key", simple(wfmsApiAuthBearerToken))
                .process((Exchange exchange) -> {

                    // Holds the map unmarshalled from the JSON reply, in which the nested
                    // paymentStatus also arrives as a map.
                    Map bodyMap = exchange.getMessage().getBody(HashMap.class);

                    // Construct payload
                    Map<String, Object> requestBody = new HashMap<>();
                    // The rebuilt payload is marshalled to JSON and posted to the message named by
                    // bpmn.paymentStatusRespMsg with execution_mode=synchronous. If seminarRegNr
                    // is absent, the call fails here and the shared exception handler takes over.
                    requestBody.put("seminarRegNr", bodyMap.get("seminarRegNr").toString());
                    requestBody.put("paymentStatus", bodyMap.get("paymentStatus"));
                    exchange.getMessage().setBody(requestBody);
                })
                .marshal().json()
                .log("Process Engine Request Body Trigger Message: ${body}")
                .toD(wfmsApiEndpoint + "/messages/" + paymStatusRespMsgName + "?execution_mode=synchronous")
                .log("Process Engine Response 'Trigger Message': ${body}");

    }
}
