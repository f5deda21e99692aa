/*
 * Stand-in for the DCloud 5+ runtime (the host, served by no registry): the running app.
 */
package io.dcloud.common.DHInterface;

public interface IApp {
    /**
     * Resolves a page path such as "_doc/out" or "_downloads/a.zip" under the runtime's folders;
     * any other path is kept as it is.
     */
    String convert2AbsFullPath(String pFullUrl, String pPath);
}
