// Stand-in for the image library's obfuscated GlideModule (com.bumptech.glide.d.a): its one
// abstract method, applyOptions.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
