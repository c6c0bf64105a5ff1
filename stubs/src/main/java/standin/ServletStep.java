// Host stand-in: step {"servlet": "pkg.Class", "body": "text" or JSON, "path": "/..."}: the open-API
// servlet under an embedded Jetty on 127.0.0.1 (a free port); each request goes to its doAction, an
// OpenApiException is answered with its code's status. The body is posted to it; the step prints
// status, headers, body and the servlet's input/output parameters.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.ICustomApiServlet;

public class ServletStep implements Step {
    static {
        System.setProperty("org.eclipse.jetty.LEVEL", System.getProperty("org.eclipse.jetty.LEVEL", "WARN"));
    }

    @Override
    public void run(JSONObject step, JSONObject out) throws Exception {
        ICustomApiServlet api = (ICustomApiServlet) Class.forName(step.getString("servlet"))
                .getDeclaredConstructor().newInstance();
        Object body = step.get("body");
        String text = body == null ? "" : body instanceof String ? (String) body : JSON.toJSONString(body);
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ApiServlet(api)), "/*");
        server.setHandler(context);
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            String path = step.getString("path") == null ? "/" : step.getString("path");
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                    .header("Content-Type", "application/json;charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(text, StandardCharsets.UTF_8)).build();
            HttpResponse<String> response = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()
                    .send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            out.put("status", response.statusCode());
            TreeMap<String, Object> headers = new TreeMap<>();
            response.headers().map().forEach((k, v) -> headers.put(k, v.size() == 1 ? v.get(0) : v));
            out.put("headers", Output.plain(headers));
            out.put("body", response.body());
        } finally {
            server.stop();
        }
        out.put("inputParameter", api.getInputParameter());
        out.put("outputParameter", api.getOutputParameter());
    }

    /** The host's side: the request handed to the custom API, its failure answered as JSON. */
    private static final class ApiServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final transient ICustomApiServlet api;

        ApiServlet(ICustomApiServlet api) {
            this.api = api;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                api.doAction(req, resp);
            } catch (OpenApiException e) {
                resp.reset();
                resp.setStatus(e.getErrorCode().getStatus());
                resp.setContentType("application/json;charset=utf-8");
                JSONObject error = new JSONObject(true);
                error.put("errorCode", e.getErrorCode().name());
                error.put("message", e.getMessage());
                resp.getWriter().write(error.toJSONString());
            }
        }
    }
}
