/*
 * Downloads a URL into a file under FileUtils' root, skipping the fetch when that file already
 * exists. downFile returns 1 for an existing file, 0 after a complete write and -1 on any
 * connection or write failure.
 */
package com.talneno.sysdk;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {
    /**
     * Holds the URL last opened by getInputStreamFromUrl.
     */
    private URL url = null;

    public int downFile(String urlstr, String fileName) {
        InputStream inputStream=null;
        try {
            if (FileUtils.isFileExist(fileName)) {
                return 1;
            } else {
                inputStream = getInputStreamFromUrl(urlstr);

                File file = FileUtils.writeFile(fileName, inputStream);
                if (file == null) {
                    return -1;
                }
            }
        } catch (Exception e) {
            Log.e("DOWNDLOAD", "download failed: "+e.getMessage());
            e.printStackTrace();
            return -1;
        }
        finally {
            try {
                inputStream.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public InputStream getInputStreamFromUrl(String urlstr)
            throws IOException {
        url = new URL(urlstr);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        // HTTP error statuses make getInputStream throw an IOException, which downFile turns into
        // -1.
        return urlConn.getInputStream();
    }

}
