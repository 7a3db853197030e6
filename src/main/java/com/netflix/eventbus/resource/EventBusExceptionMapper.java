/*
 * JAX-RS exception mapper that turns exceptions from the resources into JSON error responses.
 * Filter parse errors and IllegalArgumentException give 400, MissingResourceException gives 404,
 * and anything else gives 500. The body is an ErrorContainer serialized by Gson, so the client
 * always receives an object holding one error string.
 */
package com.netflix.eventbus.resource;

import com.google.gson.Gson;
import com.netflix.eventbus.filter.lang.InvalidFilterException;
import com.netflix.eventbus.filter.lang.infix.antlr.EventFilterParsingException;
import com.netflix.eventbus.filter.lang.infix.antlr.UnexpectedTokenException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class EventBusExceptionMapper implements ExceptionMapper<Exception> {

    @Override
    public Response toResponse(Exception exception) {
        if (exception instanceof InvalidFilterException || exception instanceof IllegalArgumentException
                    || exception instanceof EventFilterParsingException
                    || exception instanceof UnexpectedTokenException) {
            return Response.status(Response.Status.BAD_REQUEST).entity(serializeException(exception)).build();
        } else if (exception instanceof MissingResourceException) {
            return Response.status(Response.Status.NOT_FOUND).entity(serializeException(exception)).build();
        } else {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(serializeException(exception)).build();
        }
    }

    public String serializeException(Exception exception) {
        ErrorContainer errorContainer = new ErrorContainer();
        // Filter parse errors get a fixed prefix instead of the class name; for example, an
        // IllegalArgumentException with message "bad" yields error
        // "java.lang.IllegalArgumentException: bad", while a failing filter gives "Filter parse
        // error : " followed by its message.
        if (isFilterParseException(exception)) {
            errorContainer.error = "Filter parse error : ";
        } else {
            errorContainer.error = exception.getClass().getName() + ": ";
        }

        // A null message leaves just the prefix, for instance for the message-less exception
        // thrown by Preconditions.checkArgument.
        if (exception.getMessage() != null) {
            errorContainer.error += exception.getMessage();
        }
        Gson gson = new Gson();
        return gson.toJson(errorContainer);
    }

    private boolean isFilterParseException(Exception exception) {
        return exception instanceof InvalidFilterException || exception instanceof EventFilterParsingException
                       || exception instanceof UnexpectedTokenException;
    }
}
