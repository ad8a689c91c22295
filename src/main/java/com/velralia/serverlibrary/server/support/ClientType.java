/*
 * Fixed set of five client platform kinds, with no fields or behavior.
 */
package com.velralia.serverlibrary.server.support;

public enum ClientType {
	PC, Macintosh, iPhone, iPad, Android;
}
