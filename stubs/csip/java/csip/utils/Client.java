/*
 * Stand-in for the CSIP client library's Client (csip.utils), which no package registry serves.
 * It holds only the members that the bootloader calls and does real HTTP through Apache httpclient:
 * GET returns the answer's text, POST sends a JSON request and returns the JSON answer.
 */
package csip.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONObject;

public class Client {

    private final CloseableHttpClient httpClient;
    private final Logger log;

    /**
     * @param timeout connect and read timeout, in seconds
     * @param log     receives a line for each request
     */
    public Client(int timeout, Logger log) {
        int millis = timeout * 1000;
        RequestConfig config = RequestConfig.custom().setConnectTimeout(millis)
                .setConnectionRequestTimeout(millis).setSocketTimeout(millis).build();
        this.httpClient = HttpClients.custom().setDefaultRequestConfig(config).build();
        this.log = log;
    }

    public String doGET(String url) throws Exception {
        return execute(new HttpGet(url));
    }

    public JSONObject doPOST(String url, JSONObject request) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(request.toString(), ContentType.APPLICATION_JSON));
        return new JSONObject(execute(post));
    }

    private String execute(HttpUriRequest request) throws IOException {
        log.fine(request.getMethod() + " " + request.getURI());
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() >= 300) {
                throw new IOException(request.getURI() + ": " + response.getStatusLine());
            }
            return body;
        }
    }

    public void close() {
        try {
            httpClient.close();
        } catch (IOException ex) {
            log.warning("Unable to close the CSIP client: " + ex);
        }
    }
}
