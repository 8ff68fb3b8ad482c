/* Stand-in for the host's Spring configuration of connected environments. */
package com.torneno.connectedenvironments;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConnectedEnvironmentsServiceSpringConfig {
    @Bean
    public ConnectedEnvironmentsAdminService connectedEnvironmentsAdminService() {
        return new ConnectedEnvironmentsAdminService();
    }
}
