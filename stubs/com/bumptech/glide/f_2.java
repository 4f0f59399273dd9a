// Stand-in for the image library's obfuscated GlideBuilder (com.bumptech.glide.f_2): the decode
// format that a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class f_2 {
    public DecodeFormat g;
}
