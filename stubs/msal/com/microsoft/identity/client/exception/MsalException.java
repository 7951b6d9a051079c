// Stand-in for the MSAL sign-in library for this build: only what LoginDialog uses.
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {
}
