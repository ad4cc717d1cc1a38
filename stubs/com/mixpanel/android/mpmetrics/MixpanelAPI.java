/*
 * Stand-in for Mixpanel's analytics client, which is not served here. It has the members the SDK
 * calls and sends nothing: what the SDK tracks is only logged.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixpanelAPI {
    private static final Logger LOG = LoggerFactory.getLogger(MixpanelAPI.class);

    private final People people = new People();

    public static MixpanelAPI getInstance(Context context, String token) {
        return new MixpanelAPI();
    }

    public void identify(String distinctId) {
    }

    public People getPeople() {
        return people;
    }

    public void registerSuperPropertiesMap(Map<String, Object> superProperties) {
    }

    public void timeEvent(String eventName) {
    }

    public void trackMap(String eventName, Map<String, Object> properties) {
        LOG.debug("Not sent: {} {}", eventName, properties);
    }

    public static class People {
        public void identify(String distinctId) {
        }

        public void set(String property, Object value) {
        }

        public void increment(Map<String, ? extends Number> properties) {
        }
    }
}
