package com.telbefen.insurence;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TmpPlaylistScreenCheck {
    @Test
    public void screen() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/podcast.xml", ex -> {
            hits.incrementAndGet();
            byte[] b = ("<rss xmlns:itunes=\"x\"><channel><title>W</title><item><title>Ep " + hits.get() + "</title><description>d</description><enclosure url=\"http://127.0.0.1:8089/e1.mp3\"/></item></channel></rss>").getBytes();
            ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close();
        });
        server.start();
        try {
            ActivityController<Audio499224> c = Robolectric.buildActivity(Audio499224.class).setup();
            Host.run(2000);
            dump(c.get(), hits);
            c.pause().stop();
            Host.run(1000);
            System.out.println("status after stop " + Audio499224_PlaylistManager.readStatus(c.get()));
            c.restart().start().resume();
            Host.run(2000);
            dump(c.get(), hits);
        } finally { server.stop(0); }
    }
    static void dump(Audio499224 a, AtomicInteger hits) {
        RecyclerView rv = a.findViewById(R.id.recycler);
        System.out.println("hits=" + hits.get() + " rows=" + rv.getAdapter().getItemCount() + " children=" + rv.getChildCount() + " status=" + Audio499224_PlaylistManager.readStatus(a));
        for (int i = 0; i < rv.getChildCount(); i++) System.out.println("  " + ((TextView) rv.getChildAt(i).findViewById(R.id.row_title)).getText());
    }
}
