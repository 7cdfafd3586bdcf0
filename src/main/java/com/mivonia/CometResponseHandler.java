package com.mivonia;

import com.sun.enterprise.web.connector.grizzly.comet.CometEngine;
import com.sun.enterprise.web.connector.grizzly.comet.CometEvent;
import com.sun.enterprise.web.connector.grizzly.comet.CometHandler;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Holds one parked response and answers it only when a notification carries this handler's id.
 * Each instance answers only the event whose attachment equals its own id, ignoring case. After
 * writing once, it removes itself from the context.
 */
public class CometResponseHandler implements CometHandler<HttpServletResponse> {
    private HttpServletResponse httpServletResponse;
    private String             contextPath = null;
    private String             id;
    
    public CometResponseHandler(String contextPath,String id) {
        this.contextPath = contextPath;
        this.id = id;
    }

    public void attach(HttpServletResponse httpServletResponse) {
        this.httpServletResponse = httpServletResponse;
    }

    @Override
    public void onEvent(CometEvent event) throws IOException {
        String eventAttached = event.attachment().toString();
        
        System.out.println("==== onEvent =====" + eventAttached);
        
        // Every handler in the context receives each notify, and only the one whose id matches,
        // ignoring case, writes.
        if(id.compareToIgnoreCase(eventAttached) == 0){
            System.out.println("====here responding =====" + eventAttached);

            try{
                // The content length is the byte count from the default charset, the same one
                // getBytes uses. For example, id "3" gives a length of 1.
                // Length is the byte count of the written id, e.g. "12" gives 2.
                httpServletResponse.setContentLength(event.attachment().toString().getBytes().length);
                DataOutputStream dos = new DataOutputStream(httpServletResponse.getOutputStream());
                // writeBytes keeps only the low byte of each char, so the body matches the
                // declared length only for single-byte text.
                dos.writeBytes(event.attachment().toString());
                dos.flush();
            }catch(Exception ex){
                ex.printStackTrace();
            }

            // The handler is removed even when the write failed, so a client is never answered
            // twice.
            onInterrupt(event);            
        }
    }

   @Override
   public void onInitialize(CometEvent event) throws IOException {
       System.out.println("==== onInitialize =====");
   }

   @Override
   public void onTerminate(CometEvent ce) throws IOException {
       System.out.println("==== onTerminate =====");
       // Termination reuses the interrupt path, so removal happens in one place.
       this.onInterrupt(ce);
   }

   @Override
   public void onInterrupt(CometEvent event) throws IOException {
       System.out.println("==== onInterrupt =====");
       // Removing the handler stops the context from delivering further events to it.
       // The handler removes itself from the context registered under the path passed to the
       // constructor.
       CometEngine.getEngine().getCometContext(contextPath).removeCometHandler(this); 
       System.out.println("removeddd....." + this);
   }
};
