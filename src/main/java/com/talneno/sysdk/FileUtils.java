/*
 * Resolves file names against one shared static root directory and copies input streams into files
 * there. setRoot must run first; while mRoot is null, names resolve against the process working
 * directory instead.
 */
package com.talneno.sysdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils{
    /**
     * Base directory for every name these methods take, set through setRoot.
     */
    static File mRoot;

    public static String getFilePath(String fileName){
        return new File(mRoot, fileName).getAbsolutePath();
    }

    public static File createFile(String fileName) throws IOException {
        File file = new File(mRoot, fileName);
        // On an existing file this returns false and keeps it; writeFile's output stream then
        // truncates it.
        file.createNewFile();
        return file;
    }

    public static boolean isFileExist(String fileName) {
        return new File(mRoot, fileName).exists();
    }

    public static void setRoot(File root) {
        mRoot = root;
    }

    /**
     * Returns null when the file could not be created or written. If the copy fails partway, the
     * partly written file is deleted.
     */
    public static File writeFile(String fileName,InputStream input){
        File file = null;
        OutputStream output = null;
        try {
            file = createFile(fileName);
            output = new FileOutputStream(file);
            // Copies in 4 KiB chunks until read reports end of stream with -1.
            byte[] buffer = new byte[4 * 1024];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
            if (file != null) {
                file.delete();
                file = null;
            }
        } finally {
            try{
                output.close();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return file;
    }
}
