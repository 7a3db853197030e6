/*
 * Wraps a servlet response so that status, redirect, cookie and header changes first go through a
 * CallbackSender, which may veto them. It can also hold the body in memory instead of sending it.
 * Buffering is decided lazily: the constructor's default applies unless setIsResponseBuffered runs
 * before the first stream, buffer or byte access, after which the choice is fixed. In buffered
 * mode the servlet writes into an in-memory stream or writer, flushBuffer does nothing, and commit
 * copies the content to the real response at the end. Header values are tracked in a multimap
 * keyed by lowercase name only when a header or cookie listener is registered, so callbacks can
 * see each header's prior values.
 */
package com.netflix.server.base;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.netflix.config.FastProperty;
import com.netflix.logging.Counter;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.server.base.listeners.CallbackSender;
import com.netflix.server.base.listeners.MutatedEntity;
import com.netflix.server.base.listeners.ResponseChangeListenerRegistry;
import com.netflix.server.context.CurrentRequestInfo;
import com.netflix.server.context.RequestInfo;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * {@link HttpServletResponse} that wraps the real response and notifies
 * the {@link CallbackSender}. Also provides the ability to buffer the
 * response.
 */
public final class ResponseWrapper extends HttpServletResponseWrapper {

    private static final ILog LOGGER = LogManager.getLogger(ResponseWrapper.class);

    /**
     * Statuses at or above this dynamic threshold (default 400) mark the current request as failed
     * in noteStatus; it is read on each call, so a changed value applies to the next status.
     */
    private static final FastProperty.IntProperty RESPONSE_STATUS_ERROR_MIN = new FastProperty.IntProperty("netflix.server.base.minErrorResponseCode", 400);

    /**
     * Dynamic flag to enable capturing header multimaps for the response change listener notifications.
     */
    private static final FastProperty.BooleanProperty CHANGE_LISTENERS_CAPTURE_HEADERS =
            new FastProperty.BooleanProperty("netflix.server.base.response.change.capture.headers", true);

    /**
     * Asked before each status, cookie or header change; a false answer skips the change on the
     * wrapped response.
     */
    private final CallbackSender changeCallbacksender;
    /**
     * Keys are lowercased header names, and the list returned for a name is a live view, so adding
     * to or clearing it updates the map directly. When capture is off this holds an empty
     * immutable map that is never written.
     */
    private final ListMultimap<String, String> headers;
    private final boolean captureHeaders;

    private final HttpServletResponse wrappedResponse;
    /**
     * bufferResponseValue is the constructor's default, while bufferResponse stays null until it
     * is set explicitly or first used; that null state is what lets setIsResponseBuffered act only
     * once.
     */
    private final boolean bufferResponseValue;
    private Boolean bufferResponse = null;
    private BufferingServletOutputStream outStream = null;
    private BufferingPrintWriter writer = null;
    /**
     * Initial capacity for the buffer created on the first getOutputStream or getWriter call;
     * changing it afterwards does not resize an existing buffer.
     */
    private int bufferSize = 8192;

    /** Create an instance wrapping the given response object */
    ResponseWrapper(HttpServletResponse response, boolean bufferResponse) {
        super(response);
        this.wrappedResponse = response;
        this.bufferResponseValue = bufferResponse;
        this.bufferResponse = null;

        changeCallbacksender = new CallbackSender();

        // Decided once per wrapper: capture needs both the dynamic flag and at least one
        // registered header or cookie listener, so the per-call tracking cost is skipped
        // otherwise.
        captureHeaders = CHANGE_LISTENERS_CAPTURE_HEADERS.get() &&
                ResponseChangeListenerRegistry.hasAtleastOneListener(MutatedEntity.Header, MutatedEntity.Cookie);

        if (captureHeaders) {
            headers = ArrayListMultimap.create();
        } else {
            headers = ImmutableListMultimap.of();
        }
    }

    /**
     * Method to change the value of 'bufferResponse'. This takes effect only if the buffering state
     * has not been set or used yet; later calls are ignored and a warning is logged once.
     */
    public synchronized void setIsResponseBuffered(boolean enable) {
        // null means nobody has set or used the buffering state yet.
        if (bufferResponse == null) {
            bufferResponse = enable;
        } else if (Counter.increment("ResponseWrapper:ChangeBufferResponse") == 1) {
            LOGGER.warn("Attempt to chage the buffer-response status after it is set");
        }
    }

    /**
     * Unlike the internal check, this does not fix the choice, so it can report the default and
     * still allow a later setIsResponseBuffered.
     */
    public boolean isResponseBuffered() {
        if (bufferResponse != null) {
            return bufferResponse;
        } else {
            return bufferResponseValue;
        }
    }

    /**
     * Every buffering-aware method goes through here, so the first such call locks in the default
     * and later setIsResponseBuffered calls are ignored.
     */
    private boolean isResponseBufferedInternal() {
        if (bufferResponse == null) {
            this.bufferResponse = bufferResponseValue;
        }
        return bufferResponse;
    }

    /**
     * Returns null when unbuffered and an empty array when buffered but nothing was written; the
     * buffer is left intact.
     */
    byte[] getResponseBytes() throws IOException {
        if (isResponseBufferedInternal()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (outStream != null) {
                outStream.writeTo(baos);
            } else if (writer != null) {
                // Writer content is encoded with PrintWriter's platform default charset, not the
                // response's character encoding.
                PrintWriter pw = new PrintWriter(baos);
                writer.writeTo(pw);
                // The flush is needed so the PrintWriter's content reaches baos before
                // toByteArray.
                pw.flush();
            }
            return baos.toByteArray();
        }
        return null;
    }

    /**
     * Does nothing when unbuffered, since the bytes already went straight to the client.
     */
    synchronized void commit() throws IOException, ServletException {
        if (! isResponseBufferedInternal()) {
            return;
        }
        // If the real response is already committed, for example by sendError passing through to
        // it, the buffered body is not written.
        if (! wrappedResponse.isCommitted()) {
            if (outStream != null) {
                outStream.writeTo(wrappedResponse.getOutputStream());
            } else if (writer != null) {
                writer.writeTo(wrappedResponse.getWriter());
            }
        }
    }

    @Override
    public synchronized ServletOutputStream getOutputStream() throws IOException {
        if (! isResponseBufferedInternal()) {
            return super.getOutputStream();
        }
        // Only one of stream or writer may be used per response, as the servlet contract requires;
        // later calls return the same buffered object.
        if (outStream == null) {
            if (writer != null) {
                throw new IllegalStateException("getWriter() already called");
            }
            outStream = new BufferingServletOutputStream(bufferSize);
        }
        return outStream;
    }

    @Override
    public synchronized PrintWriter getWriter() throws IOException {
        if (! isResponseBufferedInternal()) {
            return super.getWriter();
        }
        if (writer == null) {
            if (outStream != null) {
                throw new IllegalStateException("getOutputStream() already called");
            }
            writer = new BufferingPrintWriter(bufferSize);
        }
        return writer;
    }

    @Override
    public synchronized void setBufferSize(int size) {
        if (! isResponseBufferedInternal()) {
            super.setBufferSize(size);
            return;
        }
        // Only stored; it sizes a buffer that is not yet created.
        bufferSize = size;
    }

    @Override
    public synchronized int getBufferSize() {
        if (! isResponseBufferedInternal()) {
            return super.getBufferSize();
        }
        return bufferSize;
    }

    @Override
    public synchronized void flushBuffer() throws IOException {
        // Flushing the real response would commit it, and commit skips writing the buffer to a
        // committed response.
        if (! isResponseBufferedInternal()) {
            super.flushBuffer();
            return;
        }
        // We don't want to commit and flush the response here.
    }

    @Override
    public synchronized void resetBuffer() {
        if (! isResponseBufferedInternal()) {
            super.resetBuffer();
            return;
        }
        // Only the one the servlet asked for is non-null; the object is kept so later writes go to
        // the same stream or writer.
        if (outStream != null) {
            outStream.resetBuffer();
        }
        if (writer != null) {
            writer.resetBuffer();
        }
    }

    @Override
    public synchronized void reset() {
        // Resets the wrapped response's status and headers in both modes, and drops the captured
        // header values so listeners do not see stale prior values.
        super.reset();
        if (captureHeaders) {
            headers.clear();
        }
        if (outStream != null) {
            outStream.reset();
        }
        if (writer != null) {
            writer.reset();
        }
    }

    /**
     * Collects the body in memory; close and flush are no-ops so a servlet closing its stream does
     * not end the response, and the bytes stay available to commit and getResponseBytes.
     */
    private static final class BufferingServletOutputStream extends ServletOutputStream {

        private java.io.ByteArrayOutputStream buffer;

        BufferingServletOutputStream(int initialSize) {
            buffer = new java.io.ByteArrayOutputStream(initialSize);
        }

        public void close() {
        }

        public void flush() {
        }

        public void write(int b) throws IOException {
            buffer.write(b);
        }

        public void write(byte[] b) throws IOException {
            buffer.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            buffer.write(b, off, len);
        }

        void writeTo(OutputStream out) throws IOException {
            buffer.writeTo(out);
        }

        /**
         * resetBuffer and reset both discard all bytes, since the stream holds no headers or
         * status to keep apart.
         */
        void resetBuffer() {
            buffer.reset();
        }

        void reset() {
            buffer.reset();
        }
    }

    /**
     * Character counterpart of the stream above, holding text in a CharArrayWriter until writeTo
     * copies it out.
     */
    private static final class BufferingPrintWriter extends PrintWriter {
        private java.io.CharArrayWriter buffer;

        BufferingPrintWriter(int initialSize) {
            this(new java.io.CharArrayWriter(initialSize));
        }

        /**
         * The private constructor lets one CharArrayWriter be passed to super and also kept as a
         * field.
         */
        private BufferingPrintWriter(java.io.CharArrayWriter buffer) {
            super(buffer);
            this.buffer = buffer;
        }

        void writeTo(PrintWriter writer) throws IOException {
            buffer.writeTo(writer);
        }

        void resetBuffer() {
            buffer.reset();
        }

        void reset() {
            buffer.reset();
        }
    }


    @Override
    public void sendError(int sc) throws IOException {
        // Each status setter asks the listeners first; on a veto, neither the request info nor the
        // wrapped response sees the code.
        if (changeCallbacksender.sendResponseCodeChangeCallback(sc)) {
            noteStatus(sc);
            super.sendError(sc);
        }
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        if (changeCallbacksender.sendResponseCodeChangeCallback(sc)) {
            noteStatus(sc);
            super.sendError(sc, msg);
        }
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        // Listeners see a redirect as status 302 (SC_MOVED_TEMPORARILY); this path does not call
        // noteStatus.
        if (changeCallbacksender.sendResponseCodeChangeCallback(HttpServletResponse.SC_MOVED_TEMPORARILY)) {
            super.sendRedirect(location);
        }
    }

    @Override
    public void setStatus(int sc) {
        if (changeCallbacksender.sendResponseCodeChangeCallback(sc)) {
            noteStatus(sc);
            super.setStatus(sc);
        }
    }

    /** This method is deprecated from HttpServletResponse. */
    @Override
    public void setStatus(int sc, String msg) {
        if (changeCallbacksender.sendResponseCodeChangeCallback(sc)) {
            noteStatus(sc);
            super.setStatus(sc, msg);
        }
    }

    @Override
    public void addCookie(Cookie cookie) throws ResponseChangeVetoedException {
        // The declared ResponseChangeVetoedException may propagate from here; when the callback
        // instead returns false, the cookie is not added.
        boolean proceed = changeCallbacksender.sendCookieChangeCallback(cookie);
        if (proceed) {
            super.addCookie(cookie);
        }
    }

    @Override
    public void setHeader(String name, String value) {
        // Captured values are read before the callback so listeners get the header's values prior
        // to this change; the last argument is true for a replace and false for an add.
        List<String> existingValue = captureHeaders ? getExistingHeaderValue(name) : null;
        boolean proceed = changeCallbacksender.sendHeaderChangeCallback(name, existingValue, value, true);
        if (proceed) {
            super.setHeader(name, value);
        }
        // The captured list is updated even when the callback vetoed the change, so it reflects
        // what was requested rather than what the wrapped response holds.
        if (captureHeaders) {
            existingValue.clear();
            existingValue.add(value);
        }
    }

    @Override
    public void addDateHeader(String name, long date) {
        List<String> existingValue = captureHeaders ? getExistingHeaderValue(name) : null;
        // Listeners receive date headers as the decimal millisecond value, e.g. 0 becomes "0", not
        // as a formatted HTTP date.
        String proposedValue = String.valueOf(date);
        boolean proceed = changeCallbacksender.sendHeaderChangeCallback(name, existingValue, proposedValue, false);
        if (proceed) {
            super.addDateHeader(name, date);
        }
        if (captureHeaders) {
            existingValue.add(proposedValue);
        }
    }

    @Override
    public void setDateHeader(String name, long date) {
        List<String> existingValue = captureHeaders ? getExistingHeaderValue(name) : null;
        String proposedValue = String.valueOf(date);
        boolean proceed = changeCallbacksender.sendHeaderChangeCallback(name, existingValue, proposedValue, true);
        if (proceed) {
            super.setDateHeader(name, date);
        }
        if (captureHeaders) {
            existingValue.clear();
            existingValue.add(proposedValue);
        }
    }

    @Override
    public void addHeader(String name, String value) {
        List<String> existingValue = captureHeaders ? getExistingHeaderValue(name) : null;
        boolean proceed = changeCallbacksender.sendHeaderChangeCallback(name, existingValue, value, false);
        if (proceed) {
            super.addHeader(name, value);
        }
        if (captureHeaders) {
            existingValue.add(value);
        }
    }

    @Override
    public void setIntHeader(String name, int value) {
        List<String> existingValue = captureHeaders ? getExistingHeaderValue(name) : null;
        String proposedValue = String.valueOf(value);
        boolean proceed = changeCallbacksender.sendHeaderChangeCallback(name, existingValue, proposedValue, true);
        if (proceed) {
            super.setIntHeader(name, value);
        }
        if (captureHeaders) {
            existingValue.clear();
            existingValue.add(proposedValue);
        }
    }

    @Override
    public void addIntHeader(String name, int value) {
        List<String> existingValue = captureHeaders ? getExistingHeaderValue(name) : null;
        String proposedValue = String.valueOf(value);
        boolean proceed = changeCallbacksender.sendHeaderChangeCallback(name, existingValue, proposedValue, false);
        if (proceed) {
            super.addIntHeader(name, value);
        }
        if (captureHeaders) {
            existingValue.add(proposedValue);
        }

    }

    /**
     * Lowercasing makes "Content-Type" and "content-type" share one entry; a null name yields
     * null.
     */
    private List<String> getExistingHeaderValue(String name) {
        return null == name ? null : headers.get(name.toLowerCase());
    }

    /**
     * Records the status on the current thread's request info, if any. With the default threshold
     * of 400, 404 is stored and marks the request failed, while 302 is only stored.
     */
    private void noteStatus(int sc) {
        RequestInfo info = CurrentRequestInfo.get();
        if (info != null) {
            info.setStatusCode(sc);
            if (!isOK(sc)) {
                info.failed();
            }
        }
    }

    private static boolean isOK(int sc) {
        return sc < RESPONSE_STATUS_ERROR_MIN.get();
    }

}
