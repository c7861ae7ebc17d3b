/*
 * Stand-in for a shrunk third-party library class (no registry serves the name): only its shared
 * instance "a", which the application takes at start and never uses.
 */
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
