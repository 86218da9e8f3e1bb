// Stand-in for Android's legacy android.net.http.AndroidHttpClient (not in android-all 15): hands each request
// on to Apache httpclient 4.5, so requests really reach the server. android-all carries old
// org.apache.http.conn.ssl classes that break httpclient's own SSL factory, so https uses the JDK's TLS sockets.
package android.net.http;

import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class AndroidHttpClient {
    private final CloseableHttpClient mClient;
    private String mCurlTag;
    private int mCurlLevel;

    private AndroidHttpClient(CloseableHttpClient client) {
        mClient = client;
    }

    /**
     * Apache's defaults stay here, so redirects are followed and no 60-second timeouts are set,
     * unlike Android's client, which turns redirects off and sets those timeouts.
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(HttpClientBuilder.create()
                .setUserAgent(userAgent)
                .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory())
                        .build()))
                .build());
    }

    /** Logs each request as a curl command line under tag at the given android.util.Log level. */
    public void enableCurlLogging(String tag, int level) {
        mCurlTag = tag;
        mCurlLevel = level;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        if (mCurlTag != null) {
            StringBuilder curl = new StringBuilder("curl -X ").append(request.getMethod());
            // Authorization and Cookie headers are logged too, unlike Android, which leaves them
            // out of the curl line.
            for (Header header : request.getAllHeaders()) {
                curl.append(" --header '").append(header.getName()).append(": ").append(header.getValue()).append('\'');
            }
            Log.println(mCurlLevel, mCurlTag, curl.append(" '").append(request.getURI()).append('\'').toString());
        }
        // Any thread may send here, unlike Android's client, which throws when a request is made
        // on the main thread.
        return mClient.execute(request);
    }

    public void close() {
        try {
            mClient.close();
        } catch (IOException e) {
            Log.w("AndroidHttpClient", "close failed", e);
        }
    }

    /** TLS over the JDK's default SSLSocketFactory, checking the server's name against its certificate. */
    private static final class TlsSocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {
        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters params = ssl.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            ssl.startHandshake();
            return ssl;
        }
    }
}
