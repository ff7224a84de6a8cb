/*
 * Describes one IoT Central application template: its id, the single device model it contains
 * keyed by model id, and the measures that model sends. IoTCTemplate.getTemplate creates this
 * class when asked for the id returned here. Callers then look up measures by a model id taken
 * from models().
 */
package com.github.alsano.iotcentral.service.templates;

import com.github.alsano.iotcentral.service.types.Measure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContosoTemplate extends IoTCTemplate {

    @Override
    public String id()
    {
        // Must equal the key registered for this class in IoTCTemplate's table, or getTemplate
        // cannot find it under this id.
        return "iotc-demo@1.0.0";
    }

    @SuppressWarnings("serial")
	@Override
    public Map<String, String> models()
    {
        // Double-brace initialization builds a new anonymous HashMap subclass on each call, so a
        // caller may change the result without affecting later calls.
        return new HashMap<String, String>(){{
            put("c318d580-39fc-4aca-b995-843719821049", "Refrigerated Vending Machine");
        }};
    }

    @SuppressWarnings("serial")
	@Override
    public List<Measure> measures(String modelId)
    {
        // A null modelId throws NullPointerException here, because a switch on a String calls
        // hashCode.
        switch (modelId)
        {
            case "c318d580-39fc-4aca-b995-843719821049" :
            // Twelve telemetry entries, built as a new list on each call; "temp" is the only entry
            // whose two names differ.
            return new ArrayList<Measure>(){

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
                }};
            // Any id not returned by models() yields null rather than an empty list, so callers
            // must check for it.
            default:
                return null;
        }
    }

}
