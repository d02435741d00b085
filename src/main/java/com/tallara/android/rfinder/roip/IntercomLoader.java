/*
 * Empty public class with no fields, constructors or methods.
 */
package com.tallara.android.rfinder.roip;

public class IntercomLoader {
}
