/*
 * Asks a remote ad server whether ads are enabled for this application and returns the answer,
 * which is read from a response header. One lazily created instance holds the endpoint.
 * fetchAdsEnabled opens a POST connection that carries the app id from AppInfo, reads the response
 * body to its end, takes the header, and closes whatever it opened.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.AppInfo;

public final class AdsChecker {

    private static AdsChecker instance;
    private String adsUrl = "http://adserver.example/vAppAdsController";

    /**
     * The instance is created on the first call, and later calls return the same object.
     */
    public static AdsChecker getInstance() {
        if (instance == null) {
            instance = new AdsChecker();
        }
        return instance;
    }

    /**
     * Returns the header's value, or null when the response lacks it. Network errors propagate as
     * IOException; EminiMidlet's caller catches them and treats them as ads off.
     */
    public final String fetchAdsEnabled() throws IOException {
        HttpConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        try {
            conn = (HttpConnection) Connector.open(adsUrl);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("smAppId", AppInfo.smId);
            conn.setRequestProperty("RequestCode", "get");

            String result;

            os = conn.openOutputStream();

            StringBuffer responseMessage = new StringBuffer();

            is = conn.openDataInputStream();
            int ch;
            // Reads the body one byte at a time until end of stream, turning each byte into one
            // char.
            while ((ch = is.read()) != -1) {
                responseMessage.append((char) ch);
            }

            result = conn.getHeaderField("VservAppAdsEnabled");
            return result;
        } finally {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }
}
