package com.ellelix.zcgamesdk.plugin.module.base;

/** The SDK's shared constants. */
public interface Constants {
}
