/*
 * File helpers that take the name part of a URL, read a whole file into a byte array, and delete a
 * directory's contents or the directory itself. delAllFile and delFolder call each other to walk
 * nested directories.
 */
package com.calnerel.bmu.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class FileUtils {

    /**
     * 截取url中的文件名
     */
    public static String getFileNameByUrl(String url) {
        // With no '/', lastIndexOf gives -1 and the whole string is returned; "a/b/fw.bin" gives
        // "fw.bin".
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * 读取文件并转为byte[]
     */
    public static byte[] fileToBytes(String file) throws Exception {
        File f = new File(file);
        FileInputStream fis = new FileInputStream(f);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
        byte[] b = new byte[32];
        int n;
        // Reads 32 bytes at a time until read returns -1 at end of file.
        while ((n = fis.read(b)) != -1) {
            bos.write(b, 0, n);
        }
        fis.close();
        bos.close();
        return bos.toByteArray();
    }

    /**
     * 删除指定文件夹下所有文件
     * param path 文件夹完整绝对路径
     */
    public static boolean delAllFile(String path) {
        boolean result = false;
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        if (!file.isDirectory()) {
            return false;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            // Subdirectories are emptied and then removed by delFolder. result turns true only
            // here, so a directory holding only files returns false even after they are deleted.
            if (temp.isDirectory()) {
                delAllFile(path + "/" + tempList[i]);
                delFolder(path + "/" + tempList[i]);
                result = true;
            }
        }
        return result;
    }

    /**
     * 删除文件夹
     * param folderPath 文件夹完整绝对路径
     */
    public static void delFolder(String folderPath) {
        try {
            delAllFile(folderPath);
            //删除完里面所有内容
            //删除空文件夹
            new File(folderPath).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
