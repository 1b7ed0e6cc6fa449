/*
 * Checks that PhoneModelAdapterManager asks the local model-adapter stub about the device's
 * manufacturer and model. Its callback must report whether adaptation is needed.
 */
package com.prinodor.sdk.modeladapter;

import static org.junit.Assert.assertEquals;

import com.prinodor.sdk.config.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.ModelAdapterService;

@RunWith(RobolectricTestRunner.class)
public class PhoneModelAdapterManagerTest {
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();

    /**
     * Each call builds a new manager and waits up to 20 s for the callback's "result message"
     * text; a missing callback yields "timeout", so the assertion shows it.
     */
    private String check() throws InterruptedException {
        PhoneModelAdapterManager.create("app1", new ServerConfig(), false)
                .checkPhoneModel((result, msg) -> results.add(result + " " + msg));
        String result = results.poll(20, TimeUnit.SECONDS);
        return result == null ? "timeout" : result;
    }

    @Test
    public void checkPhoneModel() throws Exception {
        ModelAdapterService.start();
        ShadowBuild.setManufacturer("HUAWEI ");
        ShadowBuild.setModel("VOG-AL00");
        assertEquals("0 need", check());

        // Only the model changes; the manufacturer, trailing space included, stays set.
        ShadowBuild.setModel("Pixel 7");
        assertEquals("1 not need", check());
    }
}
