/*
 * Two-valued switch that handlers store and pass into each GHttpExchange they create.
 */
package com.velralia.serverlibrary.server.httphandler;

public enum DoSetSessionID {
	Yes,
	No
}
