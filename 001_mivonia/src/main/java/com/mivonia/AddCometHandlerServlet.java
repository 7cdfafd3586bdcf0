package com.mivonia;

import com.sun.enterprise.web.connector.grizzly.comet.CometContext;
import com.sun.enterprise.web.connector.grizzly.comet.CometEngine;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Long-polling servlet: a plain request parks a handler with a numeric id, and a request carrying
 * "mode" releases the oldest parked one.
 */
public class AddCometHandlerServlet extends HttpServlet {

    public static CometEngine engine = null;
    public static CometContext metaContext = null;
    public static int counter = 0;
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        //metacontext and engine initialisation
        engine = CometEngine.getEngine();
        metaContext = engine.getCometContext("/CometTest/AddCometHandlerServlet");
        // Keep parked handlers for one day: 1000*60*60*24 = 86,400,000 ms.
        metaContext.setExpirationDelay(1000*60*60*24);
        //notification queue:
        ConcurrentLinkedQueue<String> processCometQueue = (ConcurrentLinkedQueue<String>) request.getSession().getServletContext().getAttribute("queue");
        response.setContentType("text/html;charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        //response
        if(request.getParameter("mode")!=null){ //notification mode
        
        //take the oldest queued handler id and notify the handlers with it
            String notifyCont = (String) processCometQueue.poll();
            System.out.println("notifying...."+notifyCont);
            // poll returns null when the queue is empty, so with nothing parked the notify is
            // skipped.
            if(notifyCont!=null)
            metaContext.notify(notifyCont);
        }
        else{
            //normal mode: for response
            CometResponseHandler cometHandler = new CometResponseHandler("/CometTest/AddCometHandlerServlet", Integer.toString(counter));
            // The handler writes its reply to this response when notified.
            cometHandler.attach(response);          
            metaContext.addCometHandler(cometHandler);
            // Queue the same id the handler was built with, so a later "mode" request notifies
            // exactly this handler, in arrival order.
            processCometQueue.add(Integer.toString(counter));
            System.out.println("added ..."+counter+"queue size="+processCometQueue.size());
            
            // Advance only after the id is used for both handler and queue entry, so the two stay
            // equal.
            counter++;
        }
        
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }


    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
