/*
 * Computes a file's MD5 digest as a lowercase hex string. getFileMD5 streams the file through
 * MessageDigest in fixed-size chunks and hands the 16-byte result to toHexString, which maps each
 * nibble through HEX_DIGITS. Failures are logged rather than thrown, so callers get null instead
 * of an exception.
 */
package com.nd.vr.gearplayer.sdk;

import com.dralerio.helper.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

    private static final String TAG = "FileUtils";
    /**
     * Lookup table indexed by a nibble value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
            'd', 'e', 'f'};
    /**
     * Used here only as the read buffer size, 1024 bytes.
     */
    private static final int DISK_SPACE_UNIT_KB = 1024;

    /**
     * Returns null when the file is null, missing or not a regular file, and also when any open,
     * read or digest step throws; otherwise returns a 32-character hex string.
     */
    public static String getFileMD5(File file) {
        String value = null;

        long startTime = System.currentTimeMillis();
        if (file != null) {
            if (file.exists()) {
                if (file.isFile()) {
                    FileInputStream in = null;
                    byte[] buffer = new byte[DISK_SPACE_UNIT_KB];
                    try {
                        //获取摘要实例
                        MessageDigest digest = MessageDigest.getInstance("MD5");
                        //读取文件流
                        in = new FileInputStream(file);
                        //读取文件数据
                        int len = 0;
                        while (true) {
                            // read may return fewer bytes than requested, so only len bytes are
                            // fed to the digest; -1 marks the end of the file.
                            len = in.read(buffer, 0, buffer.length);
                            if (len == -1) {
                                //文件已读完
                                break;
                            }
                            //更新md5数据
                            digest.update(buffer, 0, len);
                        }

                        //关闭文件流
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.e(TAG, "close IOException", e);
                            }
                        }

                        //获取md5值
                        value = toHexString(digest.digest());
                        // The elapsed time is logged only on success, as a debug aid.
                        long durTime = System.currentTimeMillis() - startTime;
                        Log.d(TAG, "getFileMD5 durTime:" + durTime);
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "FileNotFoundException", e);
                    } catch (NoSuchAlgorithmException e1) {
                        Log.e(TAG, "NoSuchAlgorithmException", e1);
                    } catch (IOException e2) {
                        Log.e(TAG, "IOException", e2);
                    } finally {
                        // Closes the stream when an exception skipped the close above; on the
                        // normal path the stream has already been closed once.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.e(TAG, "close IOException", e);
                            }
                        }
                    }
                }
            }
        }
        return value;
    }

    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Example: the byte 0xA3 (stored as -93) gives (0xA3 & 0xf0) >>> 4 = 10, which emits
            // 'a', then 0xA3 & 0xf = 3, which emits '3', so the pair is "a3"; masking first keeps
            // a negative byte's sign bits out of the index.
            sb.append(FileUtils.HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(FileUtils.HEX_DIGITS[b[i] & 0xf]);
        }
        return sb.toString();
    }
}
