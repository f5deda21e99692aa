/*
 * Holds private-key strings in mutable static fields that EncryptionPlugin hands to JavaScript.
 */
package io.dcloud.feature.encryption;

public class EncryptionKey {
    public static String rPriK = "YOUR_RSA_PRIVATE_KEY";
    public static String sPriK = "YOUR_SM2_PRIVATE_KEY";
    public static String scanRPrik = "YOUR_SCAN_RSA_PRIVATE_KEY";
}
