package garsavo.scpinas.web;

/**
 * Receives progress callbacks while a multipart body is transferred.
 */
public interface IMultipartProgressListener
{
    /**
     * Callback from progress changing
     * @param numBytes Number of bytes just transferred
     * @param totalSize Total number of bytes in the transfer
     */
    void transferred(long numBytes, int totalSize);
}
