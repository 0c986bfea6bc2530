package com.valdanix.util.kafka.producer;

import java.util.Properties;

/**
 * Stand-in for the maker's producer settings (its library is not served): kafka-clients properties.
 */
public interface IProducerConfig {

    void put(String key, Object value);

    Properties toProperties();
}
