/*
 * Turns a client name into another name chosen by each implementation.
 */
package com.quadenor.core.http;

public interface IHttpClientNameDecorator {

	String decorate(String clientName);
	
}
