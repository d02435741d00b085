/*
 * Adds nothing to FileProvider, so it behaves exactly like it.
 */
package com.tallara.android.rfinder;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
