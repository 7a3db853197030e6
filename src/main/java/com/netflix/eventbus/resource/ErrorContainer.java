package com.netflix.eventbus.resource;

/*
 * Error payload serialized to JSON with Gson.
 * */
public class ErrorContainer {

    /**
     * Exception class name or filter-parse prefix, followed by the exception message when there is
     * one.
     */
    public String error;
}
