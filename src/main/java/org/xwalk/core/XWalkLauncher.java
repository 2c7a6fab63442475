/*
 * Fetches, installs and loads a native library on first run, and loads it directly on later runs.
 * launch reads an integer "version" from private preferences: zero starts downloadXWalkCore, which
 * picks an x86 or arm path from the device ABI and runs DownloadTask. That task queues the file
 * with the system DownloadManager, polls it in the background and reports progress to a
 * ProgressDialog. On success the file is either LZMA-decoded by DecompressTask or copied as is
 * into the private "xwalkcore" directory, the version is set to 1, and loadXWalkCore runs the
 * caller's Runnable. Every failure path ends at showRetryDialog, whose retry button restarts the
 * download.
 */
package org.xwalk.core;

import SevenZip.Compression.LZMA.Decoder;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class XWalkLauncher {

    /**
     * Name of the library file, used both as the last part of the download path and as the
     * installed file name inside the private "xwalkcore" directory.
     */
    private static final String MANDATORY_LIBRARY = "libxwalkcore.so";
    /**
     * Fixed name under the app's external Downloads directory where DownloadManager writes the
     * file; onPreExecute deletes any old copy, and both install paths delete it after use.
     */
    static final String DEFAULT_DOWNLOAD_FILE_NAME = "xwalk_download.tmp";

    /**
     * Joined to "x86/" or "arm/" plus the library name by plain concatenation, so it must end with
     * its own path separator.
     */
    String mUrlPrefix;
    /**
     * When true, the download path gets ".lzma" and the file is decoded by DecompressTask instead
     * of being copied.
     */
    boolean mCompress;
    Context mContext;
    /**
     * Runnable given to launch; it runs only after the core loads without an exception.
     */
    Runnable completeCommand;
    /**
     * Shared by the download and install steps: the horizontal bar from showDownloadProgress is
     * replaced by a spinner in onDownloadCompleted, and every finish or failure path dismisses
     * whichever one is current.
     */
    ProgressDialog downloadDialog;

    public XWalkLauncher(Context context) {
        mContext = context;
    }

    /**
     * Must be called before any other step, since it sets the prefix, compression flag and
     * completion Runnable that the download and load paths read. A stored version of 0, which is
     * also the default when nothing was saved, means no library is installed yet.
     */
    public void launch(String urlPrefix, boolean compress, Runnable runnable) {
        mUrlPrefix = urlPrefix;
        mCompress = compress;
        SharedPreferences sp = mContext.getSharedPreferences("libxwalkcore", Context.MODE_PRIVATE);
        completeCommand = runnable;

        int version = sp.getInt("version", 0);
        if (version == 0) {
            downloadXWalkCore();
        } else {
            loadXWalkCore();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or -1. With rewrite true, an existing target
     * is deleted first; both streams are closed even when a read or write throws.
     */
    public static void copyFile(File fromFile, File toFile, Boolean rewrite) throws IOException {
        if (toFile.exists() && rewrite) {
            toFile.delete();
        }
        FileInputStream input = new FileInputStream(fromFile);
        FileOutputStream output = new FileOutputStream(toFile);
        byte buffer[] = new byte[1024];
        int c;
        try {
            while ((c = input.read(buffer)) > 0) {
                output.write(buffer, 0, c);
            }
        } finally {
            input.close();
            output.close();
        }
    }

    /**
     * Reads the .lzma header, which is 5 property bytes for the decoder followed by an 8-byte
     * uncompressed size stored low byte first, then decodes exactly that many bytes into
     * outputStream.
     */
    static void decodeWithLzma(InputStream lzmaStream, OutputStream outputStream) throws IOException {
        byte[] properties = new byte[5];
        if (lzmaStream.read(properties, 0, 5) != 5) {
            throw new EOFException("Input .lzma file is too short");
        }
        Decoder decoder = new Decoder();
        if (!decoder.SetDecoderProperties(properties)) {
            throw new IOException("Incorrect stream properties");
        }
        long outSize = 0;

        // Assembles the size little-endian: the bytes 00 10 00 00 00 00 00 00 give 0x10 << 8 =
        // 4096. If the stream ends before all eight bytes are read, an EOFException is thrown.
        for (int i = 0; i < 8; i++) {
            int v = lzmaStream.read();
            if (v < 0)
                throw new EOFException("Can't read stream size");
            outSize |= ((long) v) << (8 * i);
        }
        if (!decoder.Code(lzmaStream, outputStream, outSize))
            throw new IOException("Error in data stream");
        else
            Log.i("xWalk", "write file size:" + outSize);

    }

    /**
     * Decodes zipFile into a .tmp file in targetDir and then renames it to the library name, so
     * the library name is only reached once decoding has finished. Returns false instead of
     * throwing on any failure, logging the message.
     */
    boolean decompress(File targetDir, File zipFile) {
        InputStream is = null;
        OutputStream dst = null;
        boolean retValue = false;
        try {
            File destFile = new File(targetDir, MANDATORY_LIBRARY);
            File tmpFile = new File(targetDir, MANDATORY_LIBRARY + ".tmp");
            // Clears a temp file left by an earlier attempt before writing new output to that
            // name.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            Log.i("xWalk", "decompress " + zipFile.getAbsolutePath() + " to " + tmpFile.getAbsolutePath());

            is = new BufferedInputStream(new FileInputStream(zipFile));
            dst = new BufferedOutputStream(new FileOutputStream(tmpFile));

            decodeWithLzma(is, dst);

            tmpFile.renameTo(destFile);
            retValue = true;
        } catch (Resources.NotFoundException e) {
            Log.e("xWalk", "Could not find resource: " + e.getMessage());
        } catch (Exception e) {
            Log.e("xWalk", "Decompress failed: " + e.getMessage());
        } finally {
            // Streams are flushed and closed on both success and failure; errors while closing are
            // ignored, so they cannot change the returned value.
            if (dst != null) {
                try {
                    dst.flush();
                } catch (IOException ioe) {
                }
                try {
                    dst.close();
                } catch (IOException ioe) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
        }
        return retValue;
    }

    /**
     * Picks "x86/" for any ABI starting with x86, such as x86 or x86_64, and "arm/" for every
     * other ABI. For example, an arm ABI with compression on gives the prefix followed by
     * arm/libxwalkcore.so.lzma.
     */
    void downloadXWalkCore() {
        Log.d("XWalkLib", "Start to download xwalk core.");
        String arch = getDeviceAbi();
        String downloadURL;
        if (arch.startsWith("x86")) {
            downloadURL = "x86/" + MANDATORY_LIBRARY;
        } else {
            downloadURL = "arm/" + MANDATORY_LIBRARY;
        }
        if (mCompress) {
            downloadURL += ".lzma";
        }
        downloadURL = mUrlPrefix + downloadURL;
        new DownloadTask(mContext, downloadURL).execute();
    }

    /**
     * Runs the getprop command and returns the first line of its output in lower case; failing to
     * start the process becomes an unchecked RuntimeException.
     */
    public String getDeviceAbi() {
        String abi;
        try {
            java.lang.Process process = java.lang.Runtime.getRuntime().exec(
                    "getprop ro.product.cpu.abi");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            abi = input.readLine().toLowerCase();
            input.close();
            ir.close();
        } catch (java.io.IOException e) {
            throw new RuntimeException("Can not detect device's ABI");
        }
        return abi;
    }

    /**
     * Calls attachXWalkCore and then dockXWalkCore, in that order, before running the completion
     * Runnable. An exception from any of the three shows the retry dialog, whose retry button
     * downloads the library again.
     */
    void loadXWalkCore() {
        try {
            XWalkCoreWrapper.attachXWalkCore(mContext);
            XWalkCoreWrapper.dockXWalkCore();
            completeCommand.run();
        } catch (Exception e) {
            e.printStackTrace();
            showRetryDialog(e.getMessage());
        }
    }

    void onDownloadStarted() {
    }

    /**
     * Sizes are shifted right by 10, turning bytes into KiB before they reach the dialog: 20971520
     * bytes total becomes a max of 20480. Reached on the UI thread through onProgressUpdate, after
     * onPreExecute has created the dialog.
     */
    void onDownloadUpdated(int downloaded, int total) {
        downloadDialog.setIndeterminate(false);
        downloadDialog.setMax(total >> 10);
        downloadDialog.setProgress(downloaded >> 10);
    }

    /**
     * Swaps the download bar for an indeterminate spinner while the file is installed. The
     * compressed case decodes on a background task; the plain case copies on the calling thread.
     */
    void onDownloadCompleted() {
        downloadDialog.dismiss();
        downloadDialog = new ProgressDialog(mContext);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        downloadDialog.setIndeterminate(true);
        downloadDialog.setCancelable(false);
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.setTitle("更新游戏");
        downloadDialog.setMessage("下载完成，正在更新...");
        downloadDialog.setIndeterminate(true);
        downloadDialog.show();

        if (mCompress) {
            new DecompressTask().execute();
        } else {
            try {
                File downloadFile = new File(
                        mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                        DEFAULT_DOWNLOAD_FILE_NAME);
                File targetFile = new File(mContext.getDir("xwalkcore", Context.MODE_PRIVATE),
                        MANDATORY_LIBRARY);
                copyFile(downloadFile, targetFile, true);
                SharedPreferences sp = mContext.getSharedPreferences("libxwalkcore",
                        Context.MODE_PRIVATE);
                // Version 1 makes the next launch skip the download and load straight away.
                sp.edit().putInt("version", 1).apply();
                downloadFile.delete();
                downloadDialog.dismiss();
                loadXWalkCore();
            } catch (Exception e) {
                Log.e("xWalk", "failed to copy file: " + e.getMessage());
                showRetryDialog(e.getMessage());
            }
        }
    }

    /**
     * status is not used here; only the message reaches the user.
     */
    void onDownloadFailed(int status, String error) {
        downloadDialog.dismiss();
        showRetryDialog(error);
    }

    void onDecompressFinish() {
        downloadDialog.dismiss();
        loadXWalkCore();
    }

    /**
     * Runs decompress off the UI thread and passes 0 for success or -1 for failure to
     * onPostExecute, which runs on the UI thread.
     */
    class DecompressTask extends AsyncTask<Void, Integer, Integer> {
        protected Integer doInBackground(Void... params) {
            long startTime = System.currentTimeMillis();
            File downloadFile = new File(
                    mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    DEFAULT_DOWNLOAD_FILE_NAME);
            boolean retValue = decompress(
                    mContext.getDir("xwalkcore", Context.MODE_PRIVATE),
                    downloadFile);
            long endTime = System.currentTimeMillis();

            Log.i("xWalk", "Decompress library cost: " +
                    (endTime - startTime) + " milliseconds.");
            // The downloaded file is removed whether or not decoding worked, so a retry always
            // fetches it again.
            downloadFile.delete();
            if (retValue) {
                SharedPreferences sp = mContext.getSharedPreferences("libxwalkcore",
                        Context.MODE_PRIVATE);
                sp.edit().putInt("version", 1).apply();
            }
            return retValue ? 0 : -1;
        }

        protected void onPostExecute(Integer result) {
            Log.d("xWalk", "DecompressTask finished, " + result);
            if (result != 0) {
                showRetryDialog("解压错误");
                return;
            }
            onDecompressFinish();
        }
    }
    /**
     * Starts indeterminate until the first progress report gives a real total. It is not
     * cancellable, so the user cannot close it while downloading.
     */
    void showDownloadProgress() {
        downloadDialog = new ProgressDialog(mContext);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setIndeterminate(true);
        downloadDialog.setCancelable(false);
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.setTitle("更新游戏");
        downloadDialog.setMessage("正在下载更新包，请耐心等待...");
        downloadDialog.show();
    }


    
    /**
     * Exit ends the whole process with System.exit(0); retry starts a fresh download even when the
     * failure came from loading the library. The dialog cannot be dismissed any other way.
     */
    void showRetryDialog(String error) {
        // A later launch loads the core with no progress dialog shown.
        if (downloadDialog != null) downloadDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("错误");
        builder.setMessage("更新遇到错误：" + error);

        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                System.exit(0);
            }
        });
        builder.setNegativeButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downloadXWalkCore();
            }
        });

        builder.setCancelable(false);
        builder.create().show();
    }
    /**
     * Drives one DownloadManager transfer: onPreExecute queues it on the UI thread, doInBackground
     * polls its row every 100 ms, and onPostExecute maps the final status to onDownloadCompleted
     * or onDownloadFailed.
     */
    class DownloadTask extends AsyncTask<Void, Integer, Integer> {
        private static final int QUERY_INTERVAL_MS = 100;
        /**
         * Counts paused polls rather than time: 6000 polls at 100 ms each is about ten minutes in
         * the paused state before giving up.
         */
        private static final int MAX_PAUSED_COUNT = 60 * 100;

        private Context mContext;
        private String mDownloadUrl;
        private long mDownloadId;
        private DownloadManager mDownloadManager;

        DownloadTask(Context context, String downloadUrl) {
            mContext = context;
            mDownloadUrl = downloadUrl;
            mDownloadManager = (DownloadManager)mContext.getSystemService(
                    Context.DOWNLOAD_SERVICE);
        }

        protected void onPreExecute() {
            Log.d("XWalk", "DownloadTask started, " + mDownloadUrl);

            showDownloadProgress();
            // Check URL first.
            try {
                URL url = new URL(mDownloadUrl);
                File file = new File(url.getPath());
            } catch (MalformedURLException e) {
                Log.e("XWalk", "Invalid download URL " + mDownloadUrl);
                // A null URL makes doInBackground return STATUS_FAILED without polling.
                mDownloadUrl = null;
                return;
            } catch (NullPointerException e) {
                Log.e("XWalk", "Invalid download URL " + mDownloadUrl);
                mDownloadUrl = null;
                return;
            }

            try {
                File externalDir = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                File downloadFile = new File(externalDir, DEFAULT_DOWNLOAD_FILE_NAME);
                // The request writes to the same fixed name each time, so any earlier copy is
                // removed before queueing.
                if (downloadFile.isFile()) {
                    downloadFile.delete();
                }

                DownloadManager.Request request =
                        new DownloadManager.Request(Uri.parse(mDownloadUrl));
                request.setDestinationInExternalFilesDir(
                        mContext, Environment.DIRECTORY_DOWNLOADS, DEFAULT_DOWNLOAD_FILE_NAME);
                request.setAllowedNetworkTypes(
                        DownloadManager.Request.NETWORK_MOBILE
                        | DownloadManager.Request.NETWORK_WIFI);
                mDownloadId = mDownloadManager.enqueue(request);
                onDownloadStarted();
            } catch (Exception e) {
                Log.e("XWalk", e.getMessage());
                e.printStackTrace();
                showRetryDialog("下载遇到错误: " + e.getMessage());
                // Nothing was queued: end the task instead of polling for it.
                cancel(false);
            }
        }

        /**
         * Leaves the loop on a final status, on the pause limit, on interruption or on
         * cancellation. An interrupted sleep leaves STATUS_RUNNING as the result, which
         * onPostExecute treats as a failure with an unknown reason.
         */
        protected Integer doInBackground(Void... values) {
            if (mDownloadUrl == null) return DownloadManager.STATUS_FAILED;
            int pausedCount = 0;
            // Reported when the polling loop ends without a final status.
            int result = DownloadManager.STATUS_RUNNING;
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(mDownloadId);
            while (!isCancelled()) {
                try {
                    Thread.sleep(QUERY_INTERVAL_MS);
                } catch (java.lang.InterruptedException e) {
                    break;
                }

                Cursor cursor = mDownloadManager.query(query);
                // A missing cursor or an empty result just waits for the next poll, so the loop
                // goes on until the row appears or the task ends.
                if (cursor == null) continue;
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    continue;
                }

                int total = cursor.getInt(cursor.getColumnIndex(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int downloaded = cursor.getInt(cursor.getColumnIndex(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                // Progress is only published once the total size is known, which keeps the dialog
                // indeterminate until then.
                if (total > 0) {
                    publishProgress(downloaded, total);
                }

                int status = cursor.getInt(
                        cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                // pausedCount is never reset when the transfer resumes, so pauses add up over the
                // whole download.
                if (status == DownloadManager.STATUS_PAUSED) {
                    pausedCount++;
                    if (pausedCount == MAX_PAUSED_COUNT) {
                        result = status;
                        cursor.close();
                        break;
                    }
                }

                if (status == DownloadManager.STATUS_FAILED ||
                        status == DownloadManager.STATUS_SUCCESSFUL) {
                    result = status;
                    cursor.close();
                    break;
                }

                cursor.close();
            }
            return result;
        }

        protected void onProgressUpdate(Integer... values) {
            Log.i("XWalk", "DownloadTask updated: " 
                    + values[0] + "/" + values[1]);
            onDownloadUpdated(values[0], values[1]);
        }

        /**
         * Removes the queued transfer from DownloadManager when the task is cancelled.
         */
        protected void onCancelled(Integer status) {
            mDownloadManager.remove(mDownloadId);
            Log.d("XWalk", "DownloadTask cancelled");
        }

        protected void onPostExecute(Integer result) {
            Log.d("XWalk", "DownloadTask finished, " + result);
            if (result == DownloadManager.STATUS_SUCCESSFUL) {
                onDownloadCompleted();
            } else {
                // Only a STATUS_FAILED result reads COLUMN_REASON from the row; a paused timeout
                // or an interrupted poll is reported with ERROR_UNKNOWN.
                int reason = DownloadManager.ERROR_UNKNOWN;
                if (result == DownloadManager.STATUS_FAILED) {
                    DownloadManager.Query query =
                            new DownloadManager.Query().setFilterById(mDownloadId);
                    Cursor cursor = mDownloadManager.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        reason = cursor.getInt(
                                cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                    }
                    if (cursor != null) cursor.close();
                }
                onDownloadFailed(result, "文件下载失败，错误: " + reason);
            }
        }
    }


}
