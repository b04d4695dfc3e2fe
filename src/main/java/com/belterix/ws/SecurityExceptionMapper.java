/*
 * Turns every AccessDeniedException raised while serving a JAX-RS call into an empty HTTP 403
 * Forbidden response, dropping the exception's message.
 */
package com.belterix.ws;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.cxf.interceptor.security.AccessDeniedException;

public class SecurityExceptionMapper implements
		ExceptionMapper<AccessDeniedException> {

	public SecurityExceptionMapper() {
		super();
	}

	public Response toResponse(AccessDeniedException exp) {
		return Response.status(Response.Status.FORBIDDEN)
				.build();
	}
}
