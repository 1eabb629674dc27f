/*
 * Builds a form-field map for one of two notification kinds and hands it to send, which posts it
 * through the request queue from MainApplication. Volley sends the map returned by getParams as
 * the form-encoded POST body. Both listeners are empty, so the response and any error are dropped.
 */
package app.belvira.leather.utils;

import android.content.Context;

import app.belvira.leather.base.MainApplication;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a notification message to the backend, which keeps it. The post is asynchronous, its
 * answer is not read, failures are ignored, and the caller is never blocked or thrown at.
 */
public class NotificationSender {

    private static final String URL = "https://app.store-backend.example/sample/sendNotification.php";

    /** Form fields: type, message. */
    public static void sendAdminNotification(String type, String message, Context context) {
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("message", message);
        send(params, context);
    }

    /** Form fields: type, store_id, order_id, content, title, extra. */
    public static void sendAddCartNotification(String type, String storeId, String orderId, String content,
                                               String title, Context context, String extra) {
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("store_id", storeId);
        params.put("order_id", orderId);
        params.put("content", content);
        params.put("title", title);
        params.put("extra", extra);
        send(params, context);
    }

    private static void send(final Map<String, String> params, Context context) {
        // Volley refuses null values, so they go out as "".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                // Entries are changed in place through the entry set, which a HashMap allows
                // without touching its keys.
                entry.setValue("");
            }
        }
        try {
            StringRequest request = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Returns the same map, captured as final, so Volley reads the fields when it
                    // encodes the request, after the null replacement.
                    return params;
                }
            };
            // Adding only queues the request; the network call runs on Volley's threads, so this
            // method returns at once.
            MainApplication.getRequestQueue(context).add(request);
        } catch (RuntimeException e) {
            // A notification that cannot be sent is dropped.
        }
    }
}
