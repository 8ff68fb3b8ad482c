/* Stand-in for the host's shared Spring configuration. */
package com.torneno.common.config;

import com.torneno.common.monitoring.ProductMetricsRecorder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianSharedSpringConfig {
    @Bean
    public ProductMetricsRecorder productMetricsRecorder() {
        return new ProductMetricsRecorder();
    }
}
