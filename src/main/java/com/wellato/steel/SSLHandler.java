/*
 * Defines an empty public class, with no state or behavior of its own.
 */
package com.wellato.steel;

public class SSLHandler {
}
