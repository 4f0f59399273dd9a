// Stand-in for an obfuscated leak watcher (com.squareup.a.a): one disabled instance.
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
