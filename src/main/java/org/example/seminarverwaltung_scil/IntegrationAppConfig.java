/*
 * Provides the Spring beans for JMS messaging: an ActiveMQ connection factory built from the
 * broker URL and credentials in the camel.component.activemq properties, and a Jackson converter
 * that turns objects into JSON text messages.
 */
package org.example.seminarverwaltung_scil;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.support.converter.MappingJackson2MessageConverter;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.converter.MessageType;

@Configuration
public class IntegrationAppConfig {

    // JMS Config Props
    @Value("${camel.component.activemq.broker-url}")
    private String messaging_brokerURL;
    @Value("${camel.component.activemq.username}")
    private String messaging_user;
    @Value("${camel.component.activemq.password}")
    private String messaging_password;


    @Bean
    public ConnectionFactory jmsConnectionFactory() {
        // Argument order is user, password, then broker URL for this ActiveMQConnectionFactory
        // constructor.
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
                messaging_user,
                messaging_password,
                messaging_brokerURL
        );

        return connectionFactory;
    }

    @Bean
    public MessageConverter jacksonJmsMessageConverter() {
        MappingJackson2MessageConverter converter = new MappingJackson2MessageConverter();
        // Objects are written as JMS text messages, and the Java type id goes into the _type
        // message property so the receiver can choose the class to read into.
        converter.setTargetType(MessageType.TEXT);
        converter.setTypeIdPropertyName("_type");
        return converter;
    }


}
