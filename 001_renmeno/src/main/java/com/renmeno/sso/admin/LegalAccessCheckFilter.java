/*
 * Servlet filter that, when enabled by an init parameter, rejects requests whose remote address is
 * outside all configured IPv4 subnets. Request paths listed as mapping URLs skip the check. The
 * parameters are doCheckIP, mappingURLs and allowIPs, and the lists are separated by ";". A
 * rejected request gets a 401 error and X-FRAME-OPTIONS DENY, and it is not passed down the chain.
 */
package com.renmeno.sso.admin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.net.util.SubnetUtils;

public class LegalAccessCheckFilter implements Filter
{
	ServletContext application;
	boolean doCheckIP = false;
	List allowIPs = new ArrayList();
	List servletMappings = new ArrayList();
	
	public void destroy()
	{
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException
	{
		boolean doChain = true;
		doChain = doCheckIP_filter((HttpServletRequest)request, (HttpServletResponse)response, filterChain);
		
		if( !doChain ) return;
		
		filterChain.doFilter(request, response);
	}

	public void init(FilterConfig filterConfig) throws ServletException
	{
		application = filterConfig.getServletContext();
		doCheckIP_init(filterConfig);
	}

	private void doCheckIP_init(FilterConfig filterConfig)
	{
		// Boolean.parseBoolean returns false for a missing parameter, so the check is off unless
		// the parameter is explicitly "true".
		doCheckIP = Boolean.parseBoolean(filterConfig.getInitParameter("com.renmeno.sso.admin.doCheckIP"));
		if(doCheckIP)
		{
			StringTokenizer strToken = null;
			// When the check is on, the mappingURLs and allowIPs parameters must both be present,
			// because StringTokenizer fails on null.
			strToken = new StringTokenizer(filterConfig.getInitParameter("com.renmeno.sso.admin.mappingURLs"), ";");
			while(strToken.hasMoreElements()) servletMappings.add(strToken.nextToken());
			strToken = new StringTokenizer(filterConfig.getInitParameter("com.renmeno.sso.admin.allowIPs"), ";");
			while(strToken.hasMoreElements()) {
				// Inclusive host count, so a /32 entry holds its one address.
				SubnetUtils subnet = new SubnetUtils(strToken.nextToken());
				subnet.setInclusiveHostCount(true);
				allowIPs.add(subnet);
			}
		}
	}

	private boolean doCheckIP_filter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
	{	
		boolean doChain = true;
		// With no subnets configured, every request passes even when the check is on.
		if(doCheckIP && allowIPs.size() > 0)
		{
			// With context path "/app", the URI "/app/login" becomes "/login", which must exactly
			// equal a mapping entry to skip the check.
			String excludeContextPathURI = request.getRequestURI().substring(request.getContextPath().length());
			if(!servletMappings.contains(excludeContextPathURI))
			{
				// doChain ends true at the first subnet that matches, and false only if every
				// subnet misses.
				for(int i=0;i<allowIPs.size();i++)
				{
					boolean inRange;
					try
					{
						inRange = ((SubnetUtils)allowIPs.get(i)).getInfo().isInRange(request.getRemoteAddr());
					}
					catch (IllegalArgumentException e)
					{
						// An address that is not IPv4, such as IPv6, is in no range.
						inRange = false;
					}
					if(inRange)
					{
						doChain = true;
						break;
					}
					doChain = false;
				}
				
				if(!doChain)
				{
					response.addHeader("X-FRAME-OPTIONS", "DENY");
					try
					{
						// sendError commits the response. If it throws IOException, doChain is
						// still false, so the chain is still not called.
						response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
						response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
						return doChain;
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return doChain;
	}

}
