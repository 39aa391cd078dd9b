/*
 * Stops Robolectric's instrumenting class loader from acquiring org.apache.http classes. Those
 * classes are then loaded from the test class path, as the httpclient library provides them, and
 * Robolectric's own copies are not used.
 */
package com.talnora.android.followme;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * The host's part: android-all carries some org.apache.http classes of its own, which clash with
 * httpclient's under Robolectric, so that package is left to the test class path.
 */
public class HttpClientConfigurer extends AndroidConfigurer {
	public HttpClientConfigurer(ShadowProviders shadowProviders) {
		super(shadowProviders);
	}

	@Override
	public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
		super.configure(builder, interceptors);
		// The trailing dot limits the match to that package and the packages under it.
		builder.doNotAcquirePackage("org.apache.http.");
	}
}
