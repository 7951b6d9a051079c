package garsavo.scpinas.web;

/**
 * Kept for its type only; uploads go through MultipartRequest.
 */
public class PostingWebService {
}
