/*
 * Base for template descriptions, with a static table that maps each template id to its class, so
 * getTemplate can create a template by id through its no-argument constructor.
 */
package com.github.alsano.iotcentral.service.templates;

import com.github.alsano.iotcentral.service.types.Measure;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class IoTCTemplate {
    private static final HashMap<String, Class<? extends IoTCTemplate>> templates = new HashMap<String, Class<? extends IoTCTemplate>>() {
        {
            put("iotc-demo@1.0.0", ContosoTemplate.class);
            put("iotc-devkit-sample@1.0.0", DevKitTemplate.class);
        }
    };

    public abstract String id();

    public abstract Map<String, String> models();

    public abstract List<Measure> measures(String modelId);

    public static IoTCTemplate getTemplate(String id) throws InstantiationException, IllegalAccessException {
        // An unknown id makes get return null, and newInstance then throws NullPointerException.
        // Adding a template means adding its class here under the id its id() returns.
        return templates.get(id).newInstance();
    }

}
