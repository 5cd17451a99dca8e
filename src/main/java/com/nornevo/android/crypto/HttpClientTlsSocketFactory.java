/*
 * Gives Apache HttpClient TLS sockets built from its own platform SSL context and limits each
 * socket to TLS 1.0 to 1.2. Sockets layered over an existing connection are also checked against
 * the host name with the parent's verifier; unconnected ones get only the protocol list.
 */
package com.nornevo.android.crypto;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpClientTlsSocketFactory extends SSLSocketFactory {
    /**
     * Initialised after super(truststore) returns and before the constructor body runs.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

	public HttpClientTlsSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);

        // Default trust managers, so server certificates are verified
        sslContext.init(null, null, null);
	}

	private Socket enableTls(Socket socket) {
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[] { 
                "TLSv1", "TLSv1.1", "TLSv1.2"});
        }
        return socket;
	}

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    	socket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		enableTls(socket);
		// The verifier throws on a name mismatch, so an unmatched socket is not returned.
		getHostnameVerifier().verify(host, (SSLSocket) socket);
    	return socket;
    }
    
    @Override
    public Socket createSocket() {
        try {
	    	return enableTls(sslContext.getSocketFactory().createSocket());
		} catch (Throwable throwable) {
			throw rethrowUnchecked(throwable);
		}
    }
    
    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t)
            throws T {
        // Erasure makes this cast a no-op, so the original checked exception, such as an
        // IOException, escapes unchanged.
        throw (T) t;
    }
}
