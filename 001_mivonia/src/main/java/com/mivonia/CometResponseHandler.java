package com.mivonia;

import com.sun.enterprise.web.connector.grizzly.comet.CometEvent;
import com.sun.enterprise.web.connector.grizzly.comet.CometHandler;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Holds one parked response and answers it only when a notification carries this handler's id.
 */
public class CometResponseHandler implements CometHandler<HttpServletResponse> {

    private HttpServletResponse httpServletResponse;
    private String contextPath = null;
    private String id;

    public CometResponseHandler(String contextPath, String id) {
        this.contextPath = contextPath;
        this.id = id;
    }

    public void attach(HttpServletResponse httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }

    @Override
    public void onEvent(CometEvent ce) throws IOException {
        String providedId = ce.attachment().toString();

        System.out.println("==== onEvent =====" + providedId);
        // Every handler in the context receives each notify, and only the one whose id matches,
        // ignoring case, writes.
        if (id.compareToIgnoreCase(providedId) == 0) {
            System.out.println("==== responding =====" + providedId);
            DataOutputStream writer = new DataOutputStream(httpServletResponse.getOutputStream());
            // Length is the byte count of the written id, e.g. "12" gives 2.
            httpServletResponse.setContentLength(ce.attachment().toString().getBytes().length);
            writer.writeBytes(ce.attachment().toString());
            writer.flush();
        }
    }

    @Override
    public void onInitialize(CometEvent ce) throws IOException {
        System.out.println("==== onInitialize =====");

    }

    @Override
    public void onTerminate(CometEvent ce) throws IOException {
        System.out.println("==== onTerminate =====");
        // Termination reuses the interrupt path, so removal happens in one place.
        this.onInterrupt(ce);
    }

    @Override
    public void onInterrupt(CometEvent ce) throws IOException {
        System.out.println("==== onInterrupt =====");
        // Removing the handler stops the context from delivering further events to it.
        ce.getCometContext().removeCometHandler(this);
        System.out.println("removeddd....." + this);
    }
}
