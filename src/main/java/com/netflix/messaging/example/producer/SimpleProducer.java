/*
 * Example producer that starts the messaging manager, sends four timestamped text messages to
 * TestQueue, and stops the manager. On any failure it prints the error, still tries to stop, and
 * exits with status 1; on success it exits with status 0.
 */
package com.netflix.messaging.example.producer;

import com.netflix.messaging.NFMessagingManager;

import java.util.Date;

public class SimpleProducer
{
    public static void main(String[] args)
    {
        try 
        {
            System.out.println("Starting NFMessagingManager");
            // The property is set before start is called, so it is already present when the
            // manager starts.
            System.setProperty("netflix.messaging.home", "./src/main/java/com/netflix/messaging/example/producer");
            
            NFMessagingManager.start("SimpleProducer");
            int numberOfMessages = 4;
            
            for(int i = 0; i < numberOfMessages; i++)
            {
                System.out.println("Sending message");
                String queueName = "TestQueue";
                // For example, the first message reads "New Message: 0 : " followed by the current
                // Date text.
                String msg = "New Message: " + i + " : " + new Date().toString();
                NFMessagingManager.sendMessage(queueName, msg);
            }
            
            NFMessagingManager.stop();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            try
            {
                NFMessagingManager.stop();
            }
            catch(Exception stopError)
            {
                stopError.printStackTrace();
            }
            System.exit(1);
        }

        System.exit(0);
    }
}
