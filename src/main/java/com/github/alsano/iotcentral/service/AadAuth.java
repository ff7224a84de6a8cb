package com.github.alsano.iotcentral.service;

import com.microsoft.aad.adal4j.AdalErrorCode;
import com.microsoft.aad.adal4j.AuthenticationContext;
import com.microsoft.aad.adal4j.AuthenticationException;
import com.microsoft.aad.adal4j.AuthenticationResult;
import com.microsoft.aad.adal4j.DeviceCode;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Static helpers that get Azure AD tokens through ADAL4J. Each call builds its own authentication
 * context on a one-thread executor.
 */
public class AadAuth {

    /**
     * "common" lets the user sign in from any tenant.
     */
    private static final String DEFAULT_AUTHORITY = "https://login.microsoftonline.com/common";

    public static AuthenticationResult getTokenWithCode(String resource, boolean browser)
            throws InterruptedException, ExecutionException, IOException, URISyntaxException {
        return getTokenWithCode(DEFAULT_AUTHORITY, resource, browser);
    }

    public static AuthenticationResult getTokenWithCode(String authority, String resource, boolean browser)
            throws InterruptedException, ExecutionException, IOException, URISyntaxException {
        ExecutorService service = Executors.newFixedThreadPool(1);
        try {
            // The second argument, true, turns on authority validation.
            AuthenticationContext context = new AuthenticationContext(authority, true, service);
            Future<DeviceCode> devFuture = context.acquireDeviceCode("YOUR_CLIENT_APP_ID", resource, null);
            // Blocks until the device code is issued.
            DeviceCode deviceCode = devFuture.get();

            // The message tells the user which page to open and which code to enter.
            System.out.println(deviceCode.getMessage());

            // The browser opens only when asked for and a desktop is available. Otherwise the user
            // follows the printed message.
            if (browser && Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(deviceCode.getVerificationUrl()));
            }
            return waitAndAcquireTokenByDeviceCode(deviceCode, context);
        } finally {
            // The executor's thread is not a daemon: left running, it would keep the JVM up.
            service.shutdown();
        }

    }

    public static AuthenticationResult getTokenWithUsernameAndPassword(String resource, String username, String password)
            throws InterruptedException, ExecutionException, IOException, URISyntaxException {
        return getTokenWithUsernameAndPassword(DEFAULT_AUTHORITY, resource, username, password);
    }

    public static AuthenticationResult getTokenWithUsernameAndPassword(String authority, String resource, String username,
            String password) throws InterruptedException, ExecutionException, IOException, URISyntaxException {

        ExecutorService service = Executors.newFixedThreadPool(1);
        AuthenticationContext context = new AuthenticationContext(authority, true, service);
        // Blocks on get(). A failed login surfaces as ExecutionException.
        Future<AuthenticationResult> future = context.acquireToken(
                resource,
                "YOUR_CLIENT_APP_ID",
                username,
                password,
                null);
        // The call is already submitted: shutdown lets it finish, then ends the executor's thread.
        service.shutdown();
        return future.get();

    }

    public static AuthenticationResult getTokenWithRefreshToken(String resource, String refreshToken)
            throws InterruptedException, ExecutionException, IOException, URISyntaxException {
        return getTokenWithRefreshToken(DEFAULT_AUTHORITY, resource, refreshToken);
    }

    public static AuthenticationResult getTokenWithRefreshToken(String authority, String resource, String refreshToken)
            throws InterruptedException, ExecutionException, IOException, URISyntaxException {

        ExecutorService service = Executors.newFixedThreadPool(1);
        AuthenticationContext context = new AuthenticationContext(authority, true, service);
        // This call takes the refresh token first, then client id, then resource, unlike
        // acquireToken.
        Future<AuthenticationResult> future = context.acquireTokenByRefreshToken(
                refreshToken,
                "YOUR_CLIENT_APP_ID",
                resource,
                null);
        // The call is already submitted: shutdown lets it finish, then ends the executor's thread.
        service.shutdown();
        return future.get();

    }

    // Polls every second until the user completes the device code login or the code expires
    private static AuthenticationResult waitAndAcquireTokenByDeviceCode(DeviceCode deviceCode, AuthenticationContext context)
            throws InterruptedException, ExecutionException {
        // The code's lifetime in ms, with 1000 ms taken off per try that finds it not yet entered.
        // Time spent inside each call is not counted.
        long timeout = deviceCode.getExpiresIn() * 1000L;
        while (timeout > 0) {
            try {
                return context.acquireTokenByDeviceCode(deviceCode, null).get();
            } catch (ExecutionException e) {
                // Only a code not yet entered is polled again; any other error goes to the caller.
                if (!(e.getCause() instanceof AuthenticationException)
                        || ((AuthenticationException) e.getCause()).getErrorCode() != AdalErrorCode.AUTHORIZATION_PENDING) {
                    throw e;
                }
                Thread.sleep(1000L);
                timeout -= 1000;
            }
        }
        // Reached only when the time budget runs out.
        return null;
    }
}
