package com.velmeno.superflatclock;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
