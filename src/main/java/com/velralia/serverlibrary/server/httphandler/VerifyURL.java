/*
 * Yes/No flag that names one on-off choice instead of a boolean.
 */
package com.velralia.serverlibrary.server.httphandler;

public enum VerifyURL {
    Yes,
    No
}
