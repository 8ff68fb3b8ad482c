/* Stand-in for the host's Spring configuration of legacy services. */
package com.torneno.common.config;

import com.torneno.services.spring.ServiceContextProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianLegacyServicesSpringConfig {
    @Bean
    public ServiceContextProvider serviceContextProvider() {
        return new ServiceContextProvider();
    }
}
