/*
 * Describes the devkit sample template: three device models keyed by model id, each with its own
 * list of measures. The mxchip list has twelve telemetry measures plus one event and one state.
 * The raspberrypi list repeats the same twelve telemetry measures alone, and the winIoTCore list
 * has only humidity, temperature and pressure. Each call builds fresh collections, so the caller
 * may change the results freely.
 */
package com.github.alsano.iotcentral.service.templates;

import com.github.alsano.iotcentral.service.types.Measure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevKitTemplate extends IoTCTemplate {

    @Override
    public String id() {
        // Registered under this same id in IoTCTemplate's table, which is how getTemplate finds
        // this class.
        return "iotc-devkit-sample@1.0.0";
    }

    @SuppressWarnings("serial")
    @Override
    public Map<String, String> models() {
        // HashMap does not keep insertion order, so iterating the result may not list the models
        // in the order written.
        return new HashMap<String, String>() {
            {
                put("130772c7-97dd-4a76-bbdb-9209888293f6", "mxchip");
                put("4982cf0d-dfe2-461f-864e-948bc3e82124", "raspberrypi");
                put("8067a3f6-ca7e-4d76-99c9-12d06d14a1ce", "winIoTCore");
            }
        };
    }

    @SuppressWarnings("serial")
    @Override
    public List<Measure> measures(String modelId) {
        // The cases must stay in step with the keys in models(); a model id added there but not
        // here gets null measures.
        switch (modelId) {
        case "130772c7-97dd-4a76-bbdb-9209888293f6":
            return new ArrayList<Measure>() {

                private static final long serialVersionUID = 1L;

                {
                    this.add(new Measure("humidity", "humidity", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("temp", "temperature", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("pressure", "pressure", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("magnetometerX", "magnetometerX", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("magnetometerY", "magnetometerY", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("magnetometerZ", "magnetometerZ", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("accelerometerX", "accelerometerX", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("accelerometerY", "accelerometerY", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("accelerometerZ", "accelerometerZ", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("gyroscopeX", "gyroscopeX", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("gyroscopeY", "gyroscopeY", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("gyroscopeZ", "gyroscopeZ", Measure.MeasureType.TELEMETRY));
                    // Unlike the telemetry entries above, this label contains spaces and differs
                    // from its field name.
                    this.add(new Measure("ButtonBPressed", "Button B Pressed", Measure.MeasureType.EVENT));
                    this.add(new Measure("deviceState", "Device State", Measure.MeasureType.STATE));
                 
                }
            };
        // Holds the same twelve telemetry entries as mxchip, without the event and state, built as
        // a separate list.
        case "4982cf0d-dfe2-461f-864e-948bc3e82124":
            return new ArrayList<Measure>() {

                private static final long serialVersionUID = 1L;

                {
                    this.add(new Measure("humidity", "humidity", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("temp", "temperature", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("pressure", "pressure", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("magnetometerX", "magnetometerX", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("magnetometerY", "magnetometerY", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("magnetometerZ", "magnetometerZ", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("accelerometerX", "accelerometerX", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("accelerometerY", "accelerometerY", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("accelerometerZ", "accelerometerZ", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("gyroscopeX", "gyroscopeX", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("gyroscopeY", "gyroscopeY", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("gyroscopeZ", "gyroscopeZ", Measure.MeasureType.TELEMETRY));

                }
            };
        // Holds only the first three entries shared with the other two models.
        case "8067a3f6-ca7e-4d76-99c9-12d06d14a1ce":
            return new ArrayList<Measure>() {

                private static final long serialVersionUID = 1L;

                {
                    this.add(new Measure("humidity", "humidity", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("temp", "temperature", Measure.MeasureType.TELEMETRY));
                    this.add(new Measure("pressure", "pressure", Measure.MeasureType.TELEMETRY));

                }
            };
        // An unknown model id returns null, and a null id has already thrown NullPointerException
        // at the switch.
        default:
            return null;
        }
    }

}
