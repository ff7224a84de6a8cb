package com.github.alsano.iotcentral.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.github.alsano.iotcentral.service.exceptions.DataException;
import com.microsoft.aad.adal4j.AuthenticationResult;

import java.util.concurrent.ExecutionException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.AzureStandIn;

public class AadAuthTest {

    static final String IOTC = "https://apps.azureiotcentral.com/";
    static final String USER = "admin@contoso.onmicrosoft.com";
    static final String PASSWORD = "Contoso-Passw0rd";
    private static AzureStandIn standIn;

    @BeforeClass
    public static void start() throws Exception {
        standIn = AzureStandIn.start();
    }

    @AfterClass
    public static void stop() {
        standIn.stop();
    }

    @Test
    public void deviceCodeGivesATokenThatIoTCentralTakes() throws Exception {
        String token = AadAuth.getTokenWithCode(IOTC, false).getAccessToken();
        Application[] apps = new DataClient(token).listApps();
        assertEquals(2, apps.length);
        assertEquals("contoso-devkit", apps[0].getName());
        assertEquals("contoso-iot", apps[0].getResourceGroup());
        assertEquals("iotc-devkit-sample@1.0.0", apps[0].getTemplate().id());
    }

    @Test
    public void deviceCodeWaitsForAUserWhoTakesLongerThanFifteenSeconds() throws Exception {
        standIn.pendingPolls = 16;
        try {
            String token = AadAuth.getTokenWithCode(IOTC, false).getAccessToken();
            assertEquals(2, new DataClient(token).listApps().length);
        } finally {
            standIn.pendingPolls = 1;
        }
    }

    @Test
    public void aFailedDeviceCodeSignInLeavesNoThreadRunning() throws Exception {
        try {
            AadAuth.getTokenWithCode("https://login.microsoftonline.com/unknown-tenant", IOTC, false);
            fail("an unknown tenant gave a device code");
        } catch (ExecutionException expected) {
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("pool-") && !thread.isDaemon()) {
                thread.join(5000);
                assertFalse(thread.getName() + " still runs", thread.isAlive());
            }
        }
    }

    @Test
    public void passwordSignInTakesOnlyTheRightPassword() throws Exception {
        AuthenticationResult result = AadAuth.getTokenWithUsernameAndPassword(IOTC, USER, PASSWORD);
        assertEquals(2, new DataClient(result.getAccessToken()).listApps().length);
        try {
            AadAuth.getTokenWithUsernameAndPassword(IOTC, USER, "wrong");
            fail("a wrong password was granted");
        } catch (ExecutionException expected) {
        }
    }

    @Test
    public void refreshTokenSignInTakesOnlyAnIssuedToken() throws Exception {
        AuthenticationResult first = AadAuth.getTokenWithUsernameAndPassword(IOTC, USER, PASSWORD);
        AuthenticationResult renewed = AadAuth.getTokenWithRefreshToken(IOTC, first.getRefreshToken());
        assertEquals(2, new DataClient(renewed.getAccessToken()).listApps().length);
        try {
            AadAuth.getTokenWithRefreshToken(IOTC, "not-issued");
            fail("an unknown refresh token was granted");
        } catch (ExecutionException expected) {
        }
    }

    @Test
    public void aTokenNotIssuedIsUnauthorized() throws Exception {
        try {
            new DataClient("not-issued").listApps();
            fail("a token that was not issued was accepted");
        } catch (DataException e) {
            assertEquals(DataException.IOTCENTRAL_DATA_EXCEPTION_CODES.UNAUTHORIZED, e.getCode());
        }
    }

}
