/*
 * The start: stands in for the device launching the app and for the web layer calling it. Under
 * Robolectric it launches MainActivity, then sends each call of a JSON calls file through the
 * bridge in order and prints its result or its error. It also plays the apps that the system
 * would hand the app's intents to: a PDF opened or shared is read through the ContentResolver and
 * copied into the output folder. Usage: Start CALLS_FILE OUTPUT_FOLDER
 *
 * Each call is {"plugin", "method", "options"}, with optional "id" (names its result) and
 * "geocoder" ({"addresses": [{adminArea, locality, subLocality, thoroughfare, subThoroughfare,
 * addressLine}]} or {"error": "..."}: what the location service answers from then on). An option
 * "$ID.FIELD" takes that field of the result of the earlier call named ID.
 */
package com.dalmetro.weighing.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.print.PrintAttributes;

import com.dalmetro.weighing.MainActivity;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: Start CALLS_FILE OUTPUT_FOLDER");
            System.exit(2);
        }
        System.setProperty("start.calls", args[0]);
        System.setProperty("start.out", args[1]);
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(
                Paths.get(System.getProperty("start.calls"))), StandardCharsets.UTF_8));
        File out = new File(System.getProperty("start.out"));
        out.mkdirs();
        MainActivity activity = Host.launch();
        System.out.println("MainActivity started; bridge plugins: NativePrint, NativeDevice");
        Map<String, JSObject> results = new HashMap<>();
        int printJobsShown = 0;
        for (int index = 0; index < calls.length(); index++) {
            JSONObject entry = calls.getJSONObject(index);
            JSONObject given = entry.optJSONObject("options");
            JSObject options = new JSObject(given == null ? "{}" : given.toString());
            for (Iterator<String> keys = options.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String value = options.opt(key) instanceof String ? options.getString(key) : "";
                int dot = value.indexOf('.');
                if (value.startsWith("$") && dot > 0) {
                    JSObject earlier = results.get(value.substring(1, dot));
                    Object field = earlier == null ? null : earlier.opt(value.substring(dot + 1));
                    options.put(key, field == null ? JSONObject.NULL : field);
                }
            }
            JSONObject geocoder = entry.optJSONObject("geocoder");
            if (geocoder != null && geocoder.has("error")) {
                ShadowSharedGeocoder.fail(geocoder.optString("error", null));
            } else if (geocoder != null) {
                ShadowSharedGeocoder.answer(addresses(geocoder.optJSONArray("addresses")));
            }

            String name = entry.getString("plugin") + "." + entry.getString("method");
            Host.Result result = Host.call(activity, entry.getString("plugin"),
                    entry.getString("method"), options);
            if (result.data != null) {
                System.out.println("[" + (index + 1) + "] " + name + " resolved " + result.data);
                results.put(entry.optString("id", String.valueOf(index + 1)), result.data);
            } else {
                System.out.println("[" + (index + 1) + "] " + name + " rejected " + result.code + ": "
                        + result.message + (result.error == null ? "" : " (" + result.error + ")"));
            }
            List<ShadowPrintService.Job> jobs = ShadowPrintService.jobs();
            for (; printJobsShown < jobs.size(); printJobsShown++) {
                PrintAttributes attributes = jobs.get(printJobsShown).attributes;
                System.out.println("    print service got job \"" + jobs.get(printJobsShown).title
                        + "\": " + attributes.getMediaSize().getId() + ", "
                        + (attributes.getColorMode() == PrintAttributes.COLOR_MODE_COLOR
                                ? "colour" : "monochrome"));
            }
            Intent intent;
            // A device would start each intent's app at once. Here the started intents queue until
            // read.
            while ((intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
                receive(activity, intent, out);
            }
        }
    }

    private static List<Address> addresses(JSONArray parts) {
        List<Address> addresses = new ArrayList<>();
        for (int index = 0; parts != null && index < parts.length(); index++) {
            JSONObject part = parts.optJSONObject(index);
            Address address = new Address(Locale.SIMPLIFIED_CHINESE);
            address.setAdminArea(part.optString("adminArea", null));
            address.setLocality(part.optString("locality", null));
            address.setSubLocality(part.optString("subLocality", null));
            address.setThoroughfare(part.optString("thoroughfare", null));
            address.setSubThoroughfare(part.optString("subThoroughfare", null));
            if (part.has("addressLine")) {
                address.setAddressLine(0, part.optString("addressLine"));
            }
            addresses.add(address);
        }
        return addresses;
    }

    /** Plays the app that the system would pick: reads the PDF behind the intent and keeps a copy. */
    private static void receive(MainActivity activity, Intent intent, File out) {
        // No chooser is shown. The wrapped intent is taken as if the user had picked it.
        Intent target = Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : intent;
        Uri uri = target.getData() != null ? target.getData()
                : target.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        String action = target.getAction().substring(target.getAction().lastIndexOf('.') + 1);
        File copy = new File(out, action.toLowerCase(Locale.ROOT) + "-" + uri.getLastPathSegment());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            long bytes = Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("    " + intent.getAction() + " " + target.getType() + ": read " + uri
                    + ", copied to " + copy.getPath() + " (" + bytes + " bytes)");
        } catch (Exception error) {
            System.out.println("    " + intent.getAction() + ": could not read " + uri + " (" + error + ")");
        }
    }
}
