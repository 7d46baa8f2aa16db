/*
 * Host stand-in (a Robolectric shadow) for the system print service behind PrintManager: no
 * printer exists here, so it keeps each job that the app hands over, with its title and attributes.
 */
package com.dalmetro.weighing.host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintService {
    /** One job as the app handed it to the print service. */
    public static final class Job {
        public final String title;
        public final PrintAttributes attributes;

        Job(String title, PrintAttributes attributes) {
            this.title = title;
            this.attributes = attributes;
        }
    }

    private static final List<Job> jobs = new CopyOnWriteArrayList<>();

    public static List<Job> jobs() {
        return jobs;
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
                             PrintAttributes attributes) {
        jobs.add(new Job(printJobName, attributes));
        // Android returns a PrintJob and drives the adapter. Here neither happens.
        return null;
    }
}
