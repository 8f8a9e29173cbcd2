/*
 * Opens each of two activity classes with a shared ServiceHost, prints its playlist entries from
 * the list adapter, then walks the content view tree depth first, one line per view with class, id
 * name, text, visibility and, for buttons, whether enabled.
 */
package com.elvolio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the launcher activity, then the same screen under its
 * generated name, in Robolectric with the app's services run by ServiceHost, and prints what each
 * screen shows. It is no test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        // No broadcasts are listened for; the host is only settled after each screen is set up.
        ServiceHost host = new ServiceHost();
        show(host, AudioplayerActivity.class);
        show(host, Audioplayer_1615136548_86183ab522.class);
    }

    private static void show(ServiceHost host, Class<? extends Activity> cls) {
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        host.settle();
        System.out.println("== " + cls.getSimpleName());
        ListAdapter titles = ((ListView) activity.findViewById(R.id.playlist)).getAdapter();
        // A list without an adapter prints no entries.
        for (int i = 0; (titles != null) && (i < titles.getCount()); i++) {
            System.out.println("  playlist: " + titles.getItem(i));
        }
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // Views without a positive id print no name.
        String name = (view.getId() > 0) ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = (view instanceof TextView) ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + name + text
            + (view.getVisibility() == View.VISIBLE ? " shown" : " hidden")
            + ((view instanceof Button) ? (view.isEnabled() ? " enabled" : " disabled") : ""));
        // A ListView's children are not walked; its entries were already printed from the adapter.
        if ((view instanceof ViewGroup) && !(view instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
