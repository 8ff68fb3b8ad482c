/* Stand-in for the host's Spring configuration of the security context. */
package com.torneno.security.auth;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SecurityContextHelperSpringConfig {
    @Bean
    public SecurityContextProvider securityContextProvider() {
        return new SecurityContextProvider();
    }
}
