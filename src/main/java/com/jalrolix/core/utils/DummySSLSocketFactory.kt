/*
 * Wraps a TLS socket factory taken from an SSLContext and forwards both cipher-suite queries and
 * all five createSocket overloads to it unchanged. The context is set up in init with null key and
 * trust managers, which makes SSLContext use the platform defaults, plus a new SecureRandom. The
 * companion's default property builds a new instance, and so a new SSLContext, on every read.
 */
package com.jalrolix.core.utils

import java.net.InetAddress
import java.net.Socket
import java.security.SecureRandom
import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

class DummySSLSocketFactory : SSLSocketFactory() {
    /**
     * Assigned once in init and used by every override.
     */
    private val factory: SSLSocketFactory

    override fun getDefaultCipherSuites(): Array<String> {
        return factory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return factory.supportedCipherSuites
    }

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        return factory.createSocket(s, host, port, autoClose)
    }

    override fun createSocket(host: String, port: Int): Socket {
        return factory.createSocket(host, port)
    }

    override fun createSocket(
        host: String,
        port: Int,
        localHost: InetAddress,
        localPort: Int
    ): Socket {
        return factory.createSocket(host, port, localHost, localPort)
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        return factory.createSocket(host, port)
    }

    override fun createSocket(
        address: InetAddress,
        port: Int,
        localAddress: InetAddress,
        localPort: Int
    ): Socket {
        return factory.createSocket(address, port, localAddress, localPort)
    }

    companion object {
        val default: SocketFactory
            get() = DummySSLSocketFactory()
    }

    init {
        val context = SSLContext.getInstance("TLS")
        context.init(null, null, SecureRandom())
        factory = context.socketFactory
    }
}
