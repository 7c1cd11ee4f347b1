/*
 * File helpers built on java.io. They resolve cache directories under a fixed app folder, read and
 * write whole text files, copy one file into a directory, compute MD5 hex digests for a file or a
 * directory tree, and delete files or folders recursively. Most methods report trouble through
 * null, false or a log line instead of throwing, so callers must check return values. deleteFile
 * only filters out empty paths and then hands the work to deleteRecursively.
 */
package com.brivotra.shadowsocks.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class FileUtils {

    /**
     * Folder name that getCachePath appends to the storage root and getCacheFile appends to the
     * internal cache directory.
     */
    private static final String appDirName = "transocks";

    public static class DeleteFileFailedException extends RuntimeException {
        public DeleteFileFailedException(String detailMessage) {
            super(detailMessage);
        }

        public DeleteFileFailedException(Throwable throwable) {
            super(throwable);
        }
    }

    public static File getExternalRootDir() {
        return new File(Environment.getExternalStorageDirectory().getPath());
    }

    public static File getExternalCacheFile(Context context, String dir) {
        // Only builds the path; unlike the cache helpers below, it creates no directory.
        return new File(context.getExternalCacheDir() + File.separator + dir);
    }

    /**
     * 获取缓存路径
     *
     * @param context
     * @return
     */
    public static String getCachePath(Context context) {
        String cachePath;
        // The shared external root is used when storage is mounted or built in; only removable
        // storage that is not mounted falls back to the app's internal cache directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cachePath = Environment.getExternalStorageDirectory().getPath()
                    + File.separator + appDirName;
        } else {
            cachePath = context.getCacheDir().getPath() + File.separator
                    + appDirName;
        }
        LogUtils.d("cachePath:" + cachePath);

        File cacheDir = new File(cachePath);
        // The folder is created if missing, and the path string is returned whether or not mkdirs
        // succeeds.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cachePath;
    }

    /**
     * Returns null for an empty path or a missing file; otherwise lines are joined with no
     * separator and then trimmed, so "a\nb \n" becomes "ab".
     */
    public static String readFileToString(String filePath) {

        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        File file = new File(filePath);

        if (!file.exists()) {
            return null;
        }

        String res = "";
        try {
            FileInputStream fis = new FileInputStream(file);

            // No charset is given, so bytes are decoded with the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            try {
                while ((res = reader.readLine()) != null) {
                    sb.append(res);
                }
            } catch (IOException e) {
            } finally {
                fis.close();
                reader.close();
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }

        // After a read error or an OutOfMemoryError, the text read so far is still returned.
        return sb.toString().trim();
    }

    /**
     * Always placed under the internal cache directory; the folder is created, but the returned
     * File is not.
     */
    public static File getCacheFile(Context context, String fileName) {
        String cachePath;
        cachePath = context.getCacheDir().getPath() + File.separator
                + appDirName;
        LogUtils.d(cachePath);
        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return new File(cacheDir, fileName);
    }


    /**
     * Returns null for anything that is not a regular file or when reading fails; the file is fed
     * to the digest in 1024-byte chunks.
     */
    public static String getFileMd5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Signum 1 makes the 16 digest bytes read as a non-negative number, so formatting never
        // adds a minus sign.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        // Padded to 32 digits: BigInteger drops the leading zeros of a digest such as 0x0f...
        return String.format("%032x", bigInt);
    }

    /**
     * 将字符串写入文件
     *
     * @param filePath 文件路径
     */
    public static boolean writeStringToFile(String content, String filePath, boolean append) {
        // Returns true only after the content is written and flushed; null or empty content
        // returns false and leaves the file alone.
        boolean success = false;
        if (!TextUtils.isEmpty(content)) {
            int length = content.length();
            File file = new File(filePath);
            FileOutputStream fos;
            try {
                if (!file.exists()) {
                    // createNewFile makes no parent folders, so a missing parent ends in the catch
                    // below and the method returns false.
                    file.createNewFile();
                }
                fos = new FileOutputStream(file, append);
                byte[] bytes = new byte[length];
                try {
                    fos.write(content.getBytes());
                    // Appended records get a "||" terminator: appending "x" and then "y" gives
                    // "x||y||", while overwrite mode writes the bare content.
                    if (append) {
                        fos.write("||".getBytes());
                    }
                    fos.flush();
                    success = true;
                } catch (IOException e) {
                    LogUtils.d("cachePath:" + e.getMessage());
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                LogUtils.d("cachePath:" + e.getMessage());
            } catch (OutOfMemoryError e) {

            }
        }
        return success;
    }


    /**
     * 复制单个文件
     *
     * @param oldPathFile 准备复制的文件源
     * @param newPathFile 目标目录
     */

    public static void copyFile(String oldPathFile, String newPathFile) {

        // The target is the source's name inside newPathFile, so copying /a/b.txt to /c writes
        // /c/b.txt; nothing happens when the source is not a regular file.
        File oldFile = new File(oldPathFile);
        File newFile = new File(newPathFile + File.separator + oldFile.getName());
        if (oldFile.exists() && oldFile.isFile()) {// 文件存在时

            if (newFile.exists()) {
                // Deleting the old copy first means the append-mode stream opened below starts on
                // an empty file instead of extending old content.
                newFile.delete();
                try {
                    newFile.getParentFile().mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    newFile.getParentFile().mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            FileInputStream inBuff = null; // 读入缓存
            FileOutputStream outBuff = null;// 输出缓存
            try {
                inBuff = new FileInputStream(oldFile);
                outBuff = new FileOutputStream(newFile, true);
                // 新建缓冲数组
                byte[] buff = new byte[1024];
                int len;
                while ((len = inBuff.read(buff)) != -1) {
                    outBuff.write(buff, 0, len);
                }
                // 关闭流
                inBuff.close();
                outBuff.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * 递归获取目录下文件的MD5
     *
     * @param dir
     * @param recursive
     * @return
     */
    public static Map<String, String> getFilesMd5(File dir, boolean recursive) {
        // Returns null for a non-directory; the keys are file paths and the values are hex
        // digests.
        if (dir.isDirectory() == false) {
            return null;
        }
        Map<String, String> map = new HashMap<>();

        final File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // With recursive set, nested files are merged into this one flat map; without it, a
            // subdirectory goes to getFileMd5, which returns null for it, so it is left out.
            if (file.isDirectory() && recursive) {
                map.putAll(getFilesMd5(file, recursive));
            } else {
                String content = getFileMd5(file);
                if (content != null) {
                    map.put(file.getPath(), content);
                }
            }
        }

        return map;
    }

    /**
     * Deletes depth first, with children removed before their folder because File.delete fails on
     * a non-empty directory; failures are only logged.
     */
    public static void deleteRecursively(File file) {
        if (file == null || file.exists() == false) {
            return;
        }

        if (file.isFile()) {
            file.delete();
        } else {
            final File[] files = file.listFiles();
            // listFiles gives null when the folder cannot be listed; both that case and an empty
            // folder are deleted directly.
            if (files == null || files.length == 0) {
                file.delete();
                return;
            }
            for (int i = 0; i < files.length; i++) {
                deleteRecursively(files[i]);
            }
            file.delete();
        }
        if (file.exists()) {
            LogUtils.w("Failed to delete file! [" + file.getPath() + "]");
        }
    }

    /**
     * 删除文件(夹)
     *
     * @param filePath 需要待删除的文件路径，可以是文件，可以是文件夹。
     */
    public static void deleteFile(String filePath) throws DeleteFileFailedException {
        LogUtils.i("deleteFile = > " + filePath);
        // Null or empty paths are ignored; anything else goes to deleteRecursively.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        deleteRecursively(new File(filePath));
    }
}
