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
    
    public static  CometEngine engine = null;
    public static  CometContext metaContext = null;
    public static int counter = 0;

    /** 
     * Puts the notification queue into the servlet context and registers the comet context that
     * processRequest looks up.
     */
    @Override
    public void init() throws ServletException {
        getServletContext().setAttribute("queue", new ConcurrentLinkedQueue<String>());
        CometEngine.getEngine().register("/CometTest/AddCometHandlerServlet");
    }

    /** 
     * Processes requests for both HTTP
     * <code>GET</code> and
     * <code>POST</code> methods.
     * @param request servlet request
     * @param response servlet response
     */
    synchronized
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        //metacontext and engine initialisation
        // The engine and context are looked up again on every request and stored in static fields
        // shared by all requests.
        engine = CometEngine.getEngine();
        metaContext = engine.getCometContext("/CometTest/AddCometHandlerServlet");   
        // Keep parked handlers for one day: 1000*60*60*24 = 86,400,000 ms.
        metaContext.setExpirationDelay(1000*60*60*24);
         
        //notification queue:
        // The queue is read from a servlet context attribute under the name "queue", so it must
        // already be there. If it is absent, both branches below fail with a NullPointerException.
        ConcurrentLinkedQueue<String> queue = (ConcurrentLinkedQueue<String>)request.getSession().getServletContext().getAttribute("queue");
        response.setContentType("text/html;charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        
        //response
        // Any request carrying a "mode" parameter releases one waiting client. Every other request
        // parks its response as a new waiting client.
        if (request.getParameter("mode") != null) {
            //take the oldest queued handler id and notify the handlers with it
            // The ids come out in the order the clients were added, oldest first. On an empty
            // queue, poll returns null and nothing is notified.
            String id = queue.poll();
            System.out.println("notifying...."+id);
            // poll returns null when the queue is empty, so with nothing parked the notify is
            // skipped.
            if (id != null) {
                metaContext.notify(id);                                
            }
        } else {
            //normal mode: for response
            // The handler id is the counter as a string, matching the string queued below. The
            // counter is a static field advanced under the servlet's lock, so no two requests get
            // the same id.
            CometResponseHandler ch = new CometResponseHandler("/CometTest/AddCometHandlerServlet",Integer.toString(counter));
            // The handler writes its reply to this response when notified.
            ch.attach(response);
            metaContext.addCometHandler(ch);

            // The id is queued only after the handler is registered, so a notify for this id
            // always finds a handler to match it.
            // Queue the same id the handler was built with, so a later "mode" request notifies
            // exactly this handler, in arrival order.
            queue.add(Integer.toString(counter));
        
            System.out.println("added ..."+counter+"queue size="+queue.size());
            // Advance only after the id is used for both handler and queue entry, so the two stay
            // equal.
            counter++;
        } 
    }     

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /** 
     * Handles the HTTP
     * <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
     * Handles the HTTP
     * <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /** 
     * Returns a short description of the servlet.
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }
    // </editor-fold>
}
