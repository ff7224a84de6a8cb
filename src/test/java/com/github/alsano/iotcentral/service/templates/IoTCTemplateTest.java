package com.github.alsano.iotcentral.service.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.github.alsano.iotcentral.service.types.Measure;
import com.github.alsano.iotcentral.service.types.Measure.MeasureType;

import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

public class IoTCTemplateTest {

    private static EnumSet<MeasureType> types(List<Measure> measures) {
        EnumSet<MeasureType> types = EnumSet.noneOf(MeasureType.class);
        for (Measure measure : measures) {
            types.add(measure.getType());
        }
        return types;
    }

    @Test
    public void eachTemplateGivesItsModelsAndTheirMeasures() throws Exception {
        IoTCTemplate devKit = IoTCTemplate.getTemplate("iotc-devkit-sample@1.0.0");
        assertEquals("iotc-devkit-sample@1.0.0", devKit.id());
        assertEquals("mxchip", devKit.models().get("130772c7-97dd-4a76-bbdb-9209888293f6"));
        assertEquals(3, devKit.models().size());
        List<Measure> mxchip = devKit.measures("130772c7-97dd-4a76-bbdb-9209888293f6");
        assertEquals(EnumSet.allOf(MeasureType.class), types(mxchip));
        assertEquals("temperature", mxchip.get(1).getDisplayName());
        assertEquals(EnumSet.of(MeasureType.TELEMETRY), types(devKit.measures("4982cf0d-dfe2-461f-864e-948bc3e82124")));
        assertEquals(3, devKit.measures("8067a3f6-ca7e-4d76-99c9-12d06d14a1ce").size());
        assertNull(devKit.measures("unknown"));

        IoTCTemplate contoso = IoTCTemplate.getTemplate("iotc-demo@1.0.0");
        assertEquals("iotc-demo@1.0.0", contoso.id());
        for (String modelId : contoso.models().keySet()) {
            assertTrue(types(contoso.measures(modelId)).equals(EnumSet.of(MeasureType.TELEMETRY)));
        }
        assertNull(contoso.measures("unknown"));
    }

}
