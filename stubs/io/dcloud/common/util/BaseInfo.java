/*
 * Stand-in for the DCloud 5+ runtime (the host, served by no registry): the runtime's folders,
 * set by PandoraEntry at start.
 */
package io.dcloud.common.util;

public class BaseInfo {
    public static String sDocumentFullPath;
    public static String sDownloadFullPath;
}
