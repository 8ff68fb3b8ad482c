/* Stand-in for the host's start-up: reads the host data file when the web application starts. */
package com.torneno.standin;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class HostDataListener implements ServletContextListener {
    @Override
    public void contextInitialized(ServletContextEvent event) {
        Host.load();
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
