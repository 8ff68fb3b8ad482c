package com.torneno.designdeploymentsapi;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This acts as a filter and decorator for the External Deployment API servlet.
 */
public class DeploymentManagementServletFilter implements Filter {
  private static final Logger LOG = LoggerFactory.getLogger(DeploymentManagementServletFilter.class);

  @Override
  public void init(FilterConfig filterConfig) {
  }

  /**
   * Simply log the request and response and pass them to the next chain.
   */
  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException {
    // Logged at INFO before and after the chain; if the chain throws, the response line is never
    // written.
    LOG.info("[Deployment Servlet] Received the HTTP request (" + request.isAsyncSupported() + "): " +
      request.toString());
    chain.doFilter(request, response);
    LOG.info("[Deployment Servlet] Sending the HTTP response: " + response.toString());
  }

  @Override
  public void destroy() {

  }
}
