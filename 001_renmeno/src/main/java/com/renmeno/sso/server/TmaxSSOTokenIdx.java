/*
 * Serializable class that declares no fields or methods.
 */
package com.renmeno.sso.server;

import java.io.Serializable;

public class TmaxSSOTokenIdx implements Serializable {
}
