/* Stand-in for the host's Spring configuration of security services. */
package com.torneno.security;

import com.torneno.security.auth.SecurityEscalator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SecuritySpringConfig {
    @Bean
    public SecurityEscalator securityEscalator() {
        return new SecurityEscalator();
    }
}
