/*
 * Builds a multipart/form-data body for Apache HttpClient. Each addPart appends a boundary line,
 * headers, the content and CRLF to an in-memory buffer. Every read of the entity (length, stream
 * or writeTo) rebuilds the whole body by copying that buffer and adding the closing boundary. The
 * buffer is never consumed, so the body can be sent again, but all parts must be added before
 * sending.
 */
package recursos;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A multipart/form-data body of text fields and files, built in memory. */
public class MultipartEntity implements HttpEntity {

    /**
     * The boundary is fixed per instance from its creation time, so getContentType and every part
     * use the same one.
     */
    private final String boundary = "----GeoAseo" + System.currentTimeMillis();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void addPart(String name, String value) {
        try {
            // Each text part comes out as "--boundary", the name header, a blank line, the UTF-8
            // value and CRLF; an IOException is printed, not thrown.
            writeHeader("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
            out.write(value.getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addPart(String name, String fileName, InputStream content) {
        try {
            writeHeader("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n");
            byte[] buffer = new byte[4096];
            int read;
            while ((read = content.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.write("\r\n".getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The caller's stream is always closed here, whether or not the copy succeeded.
                content.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void writeHeader(String header) throws IOException {
        out.write(("--" + boundary + "\r\n" + header).getBytes("UTF-8"));
    }

    private byte[] body() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        try {
            out.writeTo(all);
            // The closing "--boundary--" goes only into this copy, so out stays open for more
            // parts and repeated calls give the same bytes.
            all.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return all.toByteArray();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public long getContentLength() {
        return body().length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(body());
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        outstream.write(body());
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    @Deprecated
    public void consumeContent() {
    }
}
