package garsavo.scpinas.web;

/**
 * Receives progress callbacks while a multipart body is transferred.
 */
public interface IMultipartProgressListener
{
    /**
     * Callback from progress changing
     * @param transferred Number of bytes transferred so far
     * @param progress Percentage of the transfer done, 0 to 100
     */
    void transferred(long transferred, int progress);
}
