// Stand-in for the Amazon EC2 Query API endpoint: answers DescribeRegions and DescribeInstances, in
// the XML form the AWS SDK parses, from a plain text file. Plain JVM HTTP on 127.0.0.1.
package stubs.ec2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app points AmazonEC2Client at this server with the system property app.ec2.endpoint
 * (e.g. http://127.0.0.1:8086). Credentials are not checked. The file is read on every request,
 * one entry per line ('#' starts a comment):
 * <pre>
 * region &lt;name&gt; [endpoint]
 * instance &lt;region|*&gt; &lt;instance id&gt; &lt;type&gt; &lt;state&gt; &lt;public dns|-&gt; &lt;private ip|-&gt; &lt;security group|-&gt; [key=value tags...]
 * </pre>
 * DescribeInstances answers the instances of the region in the request's signature scope (all
 * when none is found), DescribeRegions every region line. Start:
 * {@code java -cp target/classes stubs.ec2.Ec2Server <port> <file>}; tests:
 * {@code Ec2Server.start(port, file)}, {@code Ec2Server.stop()}.
 */
public class Ec2Server {

    private static final String NS = "http://ec2.amazonaws.com/doc/2016-11-15/";
    private static final Pattern SCOPE = Pattern.compile("Credential=[^/,]+/\\d{8}/([^/,]+)/ec2/");

    private static Ec2Server running;

    private final HttpServer http;
    private final File file;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: Ec2Server <port> <file>");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("EC2 stand-in listening on http://127.0.0.1:" + running.port());
    }

    public static synchronized Ec2Server start(int port, File file) throws IOException {
        stop();
        running = new Ec2Server(port, file);
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private Ec2Server(int port, File file) throws IOException {
        this.file = file;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = readAll(exchange.getRequestBody());
        String action = param(query, "Action");
        if (action == null)
            action = param(body, "Action");

        Matcher scope = SCOPE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        String region = scope.find() ? scope.group(1) : null;

        int status = 200;
        String xml;
        // Only Action and the signature scope are read. Parameters that real EC2 applies, such as
        // InstanceId.N, Filter.N, RegionName.N or MaxResults, are ignored, so every matching line
        // comes back in one page.
        if ("DescribeRegions".equals(action)) {
            xml = describeRegions();
        } else if ("DescribeInstances".equals(action)) {
            xml = describeInstances(region);
        } else {
            status = 400;
            xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Errors><Error><Code>InvalidAction</Code>"
                    + "<Message>The action " + escape(String.valueOf(action)) + " is not valid for this web service.</Message>"
                    + "</Error></Errors><RequestID>stub</RequestID></Response>";
        }

        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
        exchange.close();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static String param(String form, String name) {
        if (form == null)
            return null;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private List<String[]> entries(String kind) throws IOException {
        List<String[]> out = new ArrayList<String[]>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#"))
                continue;
            String[] fields = trimmed.split("\\s+");
            if (fields[0].equals(kind))
                out.add(fields);
        }
        return out;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String element(String name, String value) {
        return value == null || value.equals("-") ? "" : "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private String describeRegions() throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DescribeRegionsResponse xmlns=\"" + NS + "\">"
                + "<requestId>stub-regions</requestId><regionInfo>");
        for (String[] r : entries("region")) {
            xml.append("<item>").append(element("regionName", r[1]))
                    .append(element("regionEndpoint", r.length > 2 ? r[2] : "ec2." + r[1] + ".amazonaws.com"))
                    .append("</item>");
        }
        return xml.append("</regionInfo></DescribeRegionsResponse>").toString();
    }

    private String describeInstances(String region) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DescribeInstancesResponse xmlns=\"" + NS + "\">"
                + "<requestId>stub-instances</requestId><reservationSet>");
        int n = 0;
        for (String[] i : entries("instance")) {
            if (i.length < 8 || (region != null && !i[1].equals("*") && !i[1].equals(region)))
                continue;
            String state = i[4];
            // Real EC2 reports these six state names with the codes 0 to 80. Here any other word
            // in the state field also gets 80 but keeps its own name.
            int code = state.equals("pending") ? 0 : state.equals("running") ? 16 : state.equals("shutting-down") ? 32
                    : state.equals("terminated") ? 48 : state.equals("stopping") ? 64 : 80;
            // Each instance line gets its own reservation, numbered r-stub0, r-stub1 and so on.
            // Real EC2 can group several instances in one reservation. Owner and image ids are
            // fixed values here.
            xml.append("<item><reservationId>r-stub").append(n++).append("</reservationId><ownerId>000000000000</ownerId>")
                    .append("<groupSet/><instancesSet><item>")
                    .append(element("instanceId", i[2]))
                    .append("<imageId>ami-stub</imageId>")
                    .append("<instanceState><code>").append(code).append("</code><name>").append(escape(state)).append("</name></instanceState>")
                    .append(element("dnsName", i[5]))
                    .append(element("privateIpAddress", i[6]))
                    .append(element("instanceType", i[3]));
            if (!i[7].equals("-"))
                xml.append("<groupSet><item><groupId>sg-").append(escape(i[7])).append("</groupId>")
                        .append(element("groupName", i[7])).append("</item></groupSet>");
            if (i.length > 8) {
                xml.append("<tagSet>");
                for (int t = 8; t < i.length; t++) {
                    int eq = i[t].indexOf('=');
                    String key = eq < 0 ? i[t] : i[t].substring(0, eq);
                    // A tag with no '=' in it gets an empty value.
                    String value = eq < 0 ? "" : i[t].substring(eq + 1);
                    xml.append("<item>").append(element("key", key)).append("<value>").append(escape(value)).append("</value></item>");
                }
                xml.append("</tagSet>");
            }
            xml.append("</item></instancesSet></item>");
        }
        return xml.append("</reservationSet></DescribeInstancesResponse>").toString();
    }
}
