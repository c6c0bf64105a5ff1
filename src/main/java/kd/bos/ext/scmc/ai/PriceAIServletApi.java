/*
 * Exposes a custom OpenAPI servlet endpoint that reads the raw UTF-8 request body and passes it as
 * the only argument to the PurOrderServiceForAIService "gatAIAdvice" business service in scmc/pm.
 * The returned list of strings is streamed back as the response body. getRequestBody drains and
 * closes the input stream, and writeData sets headers and concatenates the items. Any failure
 * surfaces as an OpenApiException. The body is also kept in an instance field, so
 * getInputParameter returns whatever the last doAction call on this instance received.
 */
package kd.bos.ext.scmc.ai;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.servicehelper.DispatchServiceHelper;

public class PriceAIServletApi implements ICustomApiServlet {
    private static final Log log = LogFactory.getLog(PriceAIServletApi.class);
    /**
     * Holds the raw body of the most recent request; it is null until doAction has run on this
     * instance.
     */
    private String inputPara;
    private String outputPara;
    private void setInputPara(String data) {
        this.inputPara = data;
    }
    private void setOutputPara(String data) {
        this.outputPara = data;
    }
    @Override
    public String getInputParameter() {
        return inputPara;
    }

    @Override
    public String getOutputParameter() {
        return outputPara;
    }

    public void doAction(HttpServletRequest req, HttpServletResponse resp) {
        try {
            // The body is read first, and getRequestBody closes the request input stream once it
            // has drained it.
            String requestBody = getRequestBody(req);
            req.setCharacterEncoding("utf-8");
            setInputPara(requestBody);
            // The service result is cast unchecked to List<String>; a result of another type
            // raises ClassCastException, which the catch below turns into a bad-request error.
            List<String> result = (List<String>) DispatchServiceHelper.invokeBizService("scmc", "pm",
                    "PurOrderServiceForAIService", "gatAIAdvice",
                    new Object[]{
                            requestBody
                    });
            writeData(result, resp, "text/plain");
        }catch (Exception ex) {
            // Every exception from reading, the service call or writing is rewrapped here as
            // HTTP_BAD_REQUEST with the original message, including the internal-error
            // OpenApiException raised by writeData.
            throw new OpenApiException(ex, ApiErrorCode.HTTP_BAD_REQUEST, ex.getMessage(), new Object[0]);
        }
    }

    private void writeData(List<String> data, HttpServletResponse response, String contentType) {
        ServletOutputStream stream = null;

        try {
            // A null result gives an empty response with Content-Length 0, and none of the headers
            // below are set.
            if (data == null) {
                response.setContentLength(0);
                return;
            }

            // A null or blank content type falls back to text/plain with a utf-8 charset; doAction
            // always passes "text/plain", so that path never uses the fallback.
            String useContentType = (contentType != null && !contentType.trim().isEmpty()) ? contentType : "text/plain;charset=utf-8";
            response.setContentType(useContentType);

            // 添加必要的HTTP头
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Access-Control-Allow-Origin", "*");
            response.setCharacterEncoding("utf-8");

            stream = response.getOutputStream();
            // Items are written back to back with no separator and null items are skipped, so
            // ["a", null, "b"] produces "ab".
            for (String item : data) {
                if (item != null) {
                    stream.write(item.getBytes(StandardCharsets.UTF_8));
                }
            }
            stream.flush();
        } catch (IOException ex) {
            throw new OpenApiException(ex, ApiErrorCode.HTTP_INTERNAL_ERROR, ex.getMessage(), new Object[0]);
        } finally {
            // Runs even after an IOException; the stream is still null if getOutputStream was
            // never reached.
            IOUtil.closeQuietly(stream);
        }
    }

    public static String getRequestBody(HttpServletRequest request) {
        ServletInputStream inputStream = null;
        BufferedReader reader = null;
        try {
            inputStream = request.getInputStream();
            // A null stream yields an empty body rather than an error.
            if (inputStream == null) {
                return "";
            } else {
                reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                // Reads in 1024-char chunks until read returns -1; a 2500-char body takes reads of
                // 1024, 1024 and 452.
                char[] buffer = new char[1024];

                int bytesRead;
                while((bytesRead = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, bytesRead);
                }

                return sb.toString();
            }
        } catch (IOException e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_BAD_REQUEST, "Failed to read request body", new Object[0]);
        } finally {
            // The reader is closed before the underlying stream, and quiet closing keeps close
            // errors from replacing the returned body or the thrown exception.
            IOUtil.closeQuietly(reader);
            IOUtil.closeQuietly(inputStream);
        }
    }
}
