// Host stand-in: a custom open-API endpoint; the host hands each request to doAction and keeps the
// request and response text it names.
package kd.bos.openapi.common.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ICustomApiServlet {
    void doAction(HttpServletRequest req, HttpServletResponse resp);

    String getInputParameter();

    String getOutputParameter();
}
