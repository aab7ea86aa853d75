import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher {

    private String contentType = "application/octet-stream";
    private String userAgent = "Profile/MIDP-1.0 Configuration/CLDC-1.0";
    private String cookie;

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    /**
     * The third argument asks the connection to report timeouts; the connection is closed by
     * readResponse in every case.
     */
    public final byte[] fetch(String url) throws IOException {
        HttpConnection httpConn =
                (HttpConnection) Connector.open(
                toHttpUrl(url),
                Connector.READ,
                true);

        return readResponse(httpConn);
    }

    private final String toHttpUrl(String baseUrl) {
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://"))
            return "http://" + baseUrl;
        return baseUrl;
    }

    /**
     * Reads in chunks as large as the declared length, or 100 bytes when the length is unknown. It
     * stops early once the declared byte count has arrived.
     */
    private final byte[] readResponse(HttpConnection conn) throws IOException {
        byte[] rawData = null;
        InputStream is = null;
        ByteArrayOutputStream bos;
        try {
            // opened inside the try, so that the connection is closed when it fails (a 404, say)
            is = conn.openInputStream();
            int expectedLen = (int) conn.getLength();
            int cumulativeLen = 0;
            int chunkLen = 100;
            if (expectedLen > 0) {
                chunkLen = expectedLen;
                bos = new ByteArrayOutputStream(expectedLen);
            } else
                bos = new ByteArrayOutputStream(100);
            byte[] buffer = new byte[chunkLen];

            while (true) {
                int rc = is.read(buffer, 0, chunkLen);
                if (rc == -1)
                    break;
                cumulativeLen += rc;
                bos.write(buffer, 0, rc);
                if (expectedLen > 0 && expectedLen == cumulativeLen)
                    break;
            }

            // A short or overlong body raises an IOException; the finally block still closes the
            // stream and connection.
            if (expectedLen > 0 && expectedLen != cumulativeLen)
                throw new IOException("Length mismatch when receiving data in HttpConnection");
            rawData = bos.toByteArray();
            bos.close();
            bos = null;
            System.gc();
        } finally {
            // Keeps only the part before the first ';', for example "id=abc; Path=/" becomes
            // "id=abc".
            String cookie = conn.getHeaderField("Set-cookie");
            if (cookie != null) {
                int end = cookie.indexOf(';');
                setCookie(end >= 0 ? cookie.substring(0, end) : cookie);
            }
            if (is != null)
                is.close();
            is = null;
            conn.close();
            conn = null;
            System.gc();
        }

        // strip a raw HTTP header block if the body still contains one
        if (rawData.length > 4 &&
            rawData[0] == 'H' && rawData[1] == 'T' && rawData[2] == 'T' && rawData[3] == 'P') {
            // If no CRLF CRLF sequence is found, offset stays 0 and the whole body is copied
            // unchanged.
            int offset = 0;
            for (int i = 0; i <= rawData.length - 4; i++)
                if (rawData[i] == 13 && rawData[i + 1] == 10 && rawData[i + 2] == 13 && rawData[i + 3] == 10) {
                    offset = i + 4;
                    break;
                }

            byte[] result = new byte[rawData.length - offset];
            for (int i = 0; i < result.length; i++)
                result[i] = rawData[i + offset];
            rawData = null;
            return result;
        }

        return rawData;
    }
}
