/* Stand-in for Firebase Messaging's RemoteMessage (Google's push servers are not rebuilt here):
   a data map plus an optional notification title and body. */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
        this.notification = null;
    }

    public RemoteMessage(Map<String, String> data, String title, String body) {
        this.data = data;
        this.notification = new Notification(title, body);
    }

    /* The data payload, read by key. Not a java.util.Map, whose get Kotlin types as nullable:
       data["item"] stays a platform String, as the app passes it on as one. */
    public Data getData() {
        return new Data(data);
    }

    /* The notification part, or null when built without title and body. */
    public Notification getNotification() {
        return notification;
    }

    public static class Data {
        private final Map<String, String> values;

        Data(Map<String, String> values) {
            this.values = values;
        }

        public String get(String key) {
            return values.get(key);
        }
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
