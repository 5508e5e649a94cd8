// Stand-in for the JSSE provider class that left the JDK after Java 8. It carries the JDK's own
// JSSE provider name, so Security.addProvider finds that name installed and leaves the JDK's TLS
// in charge.
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider
{
	public Provider()
	{
		// Registers no services, unlike the JDK's SunJSSE provider.
		super("SunJSSE", "17", "Stand-in for the JDK's own JSSE provider");
	}
}
