/* Stand-in for the host's Spring configuration of users and groups. */
package com.torneno.ag;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AgSpringConfig {
    @Bean
    public ExtendedUserService extendedUserService() {
        return new ExtendedUserService();
    }

    @Bean
    public ExtendedGroupService extendedGroupService() {
        return new ExtendedGroupService();
    }
}
