// Part of the stand-in servers (stubs/backend, stubs/mapserver): their requests' paths routed to handlers.
package stubs.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Routes<H> {

    /** No route matched: 404 for an unknown path, 405 for a known path under another method. */
    public static class Missing extends RuntimeException {
        public final int code;

        Missing(int code) {
            this.code = code;
        }
    }

    private static class Route<H> {
        String method;
        Pattern pattern;
        List<String> names = new ArrayList<>();
        H handler;
    }

    private final List<Route<H>> routes = new ArrayList<>();

    /** A path relative to the server root with {name} parameters, e.g. "v1/places/{id}". */
    public void add(String method, String path, H handler) {
        Route<H> r = new Route<>();
        r.method = method;
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
        StringBuilder regex = new StringBuilder();
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
            r.names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(path.substring(last)));
        r.pattern = Pattern.compile(regex.toString());
        r.handler = handler;
        routes.add(r);
    }

    /** The handler of the first route that matches; its parameters, still URL-encoded, go into params. */
    public H find(String method, String path, Map<String, String> params) {
        boolean pathFound = false;
        for (Route<H> route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathFound = true;
            if (!route.method.equals(method)) {
                continue;
            }
            for (int i = 0; i < route.names.size(); i++) {
                params.put(route.names.get(i), m.group(i + 1));
            }
            return route.handler;
        }
        throw new Missing(pathFound ? 405 : 404);
    }
}
