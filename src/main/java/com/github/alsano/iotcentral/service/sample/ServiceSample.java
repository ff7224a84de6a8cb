/*
 * Obtains an access token for the IoT Central resource through AadAuth, builds a DataClient from
 * it and prints how many applications it lists. Any authentication, I/O, threading or service
 * failure along the way is printed as a stack trace.
 */
package com.github.alsano.iotcentral.service.sample;

import com.github.alsano.iotcentral.service.AadAuth;
import com.github.alsano.iotcentral.service.Application;
import com.github.alsano.iotcentral.service.DataClient;
import com.github.alsano.iotcentral.service.exceptions.DataException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

public class ServiceSample {

    public static void main(String[] args) {
        try {

            String iotctoken = AadAuth.getTokenWithCode("https://apps.azureiotcentral.com/", true).getAccessToken();
            DataClient client = new DataClient(iotctoken);
            Application[] apps = client.listApps();
            System.out.println(apps.length);
        } catch (InterruptedException | ExecutionException | IOException | URISyntaxException | DataException e) {
            e.printStackTrace();
        }

    }
}
