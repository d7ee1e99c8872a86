package info.quavilor.example;

/*
 * EXAMPLE: a short program that uses the client library against a running server (such as the
 * stand-in server): it inserts two objects, loads one, updates it, deletes the other, and prints
 * what came back. Run it with the server's URL, e.g. http://localhost:8080/v1.
 */

import info.quavilor.client.QuavilorClient;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.QuavilorObject;

public class Example {

    public static void main(String[] args) throws Exception {
        QuavilorClient client = new QuavilorClient(args[0]);
        Bucket todo = new Bucket("Todo");

        OObject first = client.insert(new QuavilorObject(todo).set("title", "buy milk").set("done", false));
        OObject second = client.insert(new QuavilorObject(todo).set("title", "walk the dog").set("done", false));
        System.out.println("inserted: " + first);
        System.out.println("inserted: " + second);

        QuavilorObject loaded = (QuavilorObject) client.load(first.getRef());
        System.out.println("loaded:   " + loaded);

        OObject updated = client.update(loaded.set("done", true));
        System.out.println("updated:  " + updated);

        client.delete(second);
        System.out.println("deleted:  " + second.getRef() + ", now loads as " + client.load(second.getRef()));

        client.getClient().stop();
    }
}
