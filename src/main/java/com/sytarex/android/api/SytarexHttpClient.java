/*
 * Builds a DefaultHttpClient over a scheme registry: plain sockets for http on port 80, and for
 * https on port 443 a socket that is connected first and then wrapped in TLS by TlsSocketFactory.
 * getHttpParams supplies the timeouts, buffer size, charset and user agent that both the client
 * and connectSocket read.
 */
package com.sytarex.android.api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.HttpInetSocketAddress;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Makes the HTTP clients and request parameters of the API: user agent, UTF-8 and timeouts.
 */
public class SytarexHttpClient {

	/**
	 * Milliseconds: 20 s to connect, and 60 s of silence on an open socket before a read fails.
	 */
	private static final int CONNECTION_TIMEOUT = 20 * 1000;
	private static final int SOCKET_TIMEOUT = 60 * 1000;
	private static final int SOCKET_BUFFER_SIZE = 8192;

	/**
	 * HTTPS goes through the platform's default javax.net.ssl factory with host name checking,
	 * not through org.apache.http.conn.ssl.SSLSocketFactory: the Android runtime carries its own
	 * older class of that name, which hides the one of this httpclient.
	 */
	public static DefaultHttpClient newInstance(String userAgent) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new TlsSocketFactory()));
		// BasicClientConnectionManager holds a single connection, so one client serves one request
		// at a time.
		return new DefaultHttpClient(new BasicClientConnectionManager(registry), getHttpParams(userAgent));
	}

	public static HttpParams getHttpParams(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUserAgent(params, userAgent);
		return params;
	}

	private static class TlsSocketFactory implements SchemeLayeredSocketFactory {

		public Socket createSocket(HttpParams params) {
			return new Socket();
		}

		public Socket connectSocket(Socket sock, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
				HttpParams params) throws IOException {
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			sock.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
			sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			// Takes the host name the request was made for from the HttpHost, so TLS checks the
			// certificate against that name rather than a name looked up from the resolved
			// address.
			String host = remoteAddress instanceof HttpInetSocketAddress
					? ((HttpInetSocketAddress) remoteAddress).getHttpHost().getHostName()
					: remoteAddress.getHostName();
			return createLayeredSocket(sock, host, remoteAddress.getPort(), params);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
				throws IOException {
			// autoClose true: closing the TLS socket also closes the plain socket under it.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			SSLParameters sslParams = ssl.getSSLParameters();
			// Makes the handshake check the server certificate against target.
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(sslParams);
			// Handshakes now, so a certificate or protocol failure is thrown from connectSocket
			// and not from the first read or write.
			ssl.startHandshake();
			return ssl;
		}

		public boolean isSecure(Socket sock) {
			return sock instanceof SSLSocket;
		}
	}
}
