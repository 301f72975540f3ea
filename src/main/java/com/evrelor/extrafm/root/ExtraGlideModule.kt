package com.evrelor.extrafm.root

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Application-wide Glide module.
 */
@GlideModule
class ExtraGlideModule : AppGlideModule()
