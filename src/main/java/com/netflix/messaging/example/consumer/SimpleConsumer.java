/*
 * Example consumer that prints each received payload, casting it to String, so a non-String
 * payload throws ClassCastException.
 */
package com.netflix.messaging.example.consumer;

import com.netflix.messaging.ANFConsumer;

import java.io.Serializable;

public class SimpleConsumer extends ANFConsumer
{
    public SimpleConsumer(String name) 
    {
        super(name);
    }

    @Override
    public void processMessage(Serializable object) 
    {
        System.out.println("In process message");
        System.out.println((String)object);
    }

}
