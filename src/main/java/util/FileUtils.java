/*
 * Streams a file through MD5 in 8 KB chunks and formats the digest as hexadecimal.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileUtils {

    /**
     * @return 文件的 md5（32 位小写十六进制），读不了时为 null
     */
    public static String getMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            // Signum 1 keeps the BigInteger non-negative, and %032x puts back leading zeros, so a
            // digest that starts with a zero byte still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return null;
        }
    }
}
