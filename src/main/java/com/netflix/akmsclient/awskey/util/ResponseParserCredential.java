package com.netflix.akmsclient.awskey.util;

import com.google.common.base.Preconditions;
import com.netflix.akmsclient.AkmsException;
import com.netflix.akmsclient.session.BasicExpirableSessionCredentials;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.IOUtils;

/**
 * Helper class to parse the XML response from AKMS into Java App logic friendly data structures.
 * Note: checked/unchecked exceptions signature and methodology
 */
public class ResponseParserCredential {

    //Used to check explicitly for AKMS Error exceptions
    //Used so ERROR XSD does not need to get imported into this Client
    public static final String ERROR_MARKER = "com.netflix.cryptexclient.wsclient.domain.ErrorResponse";

    private final XMLInputFactory factory;

    public ResponseParserCredential() {
        super();
        this.factory = XMLInputFactory.newInstance();
        // reject DTDs and external entities in responses
        this.factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        this.factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    /**
     * Parse out the XML response object from AKMS into a Java friendly data structure.
     * Note checked exception signature here, but we default to Unchecked in our APIs
     *
     * @param input - string containing the AKMS response
     * @return a non-null BasicExpirableSessionCredentials object containing the AWS session
     * key pair, the session token and the expiration epoch
     * @throws AkmsException
     *             if the response can't be parsed into a valid BasicExpirableSessionCredentials instance
     */
    public BasicExpirableSessionCredentials parseCredential(String input) throws AkmsException
    {
        // The marker test is a plain substring search on the raw text, done before any XML
        // parsing. Any response that mentions the error class anywhere is rejected, with the full
        // input in the message.
        Preconditions.checkNotNull(input, "Cannot parse null input for keys");

        //Used to short circuit exception denoting underlying error message
        if (input.indexOf(ERROR_MARKER)>=0)
            throw new AkmsException("Error parsing key: " + input);

        XMLEventReader reader;
        String accessKey = null;
        String secretKey = null;
        String sessionToken = null;
        // Holds the expirationEpoch text. It is parsed as a long only after all four elements are
        // found.
        String expirationEpoch = null;
        // current value of the element
        String value = null;

        // The string is encoded as UTF-8 bytes for the reader. Any failure while creating the
        // reader becomes an AkmsException.
        try
        {
            // Create XMLEvent Reader.
            reader = this.factory.createXMLEventReader(IOUtils.toInputStream(input, "UTF-8"));
        }
        catch (Exception e)
        {
            throw new AkmsException("Bad XML in InputStream", e);
        }
        // value is reset at each opening tag and collects every character event up to the closing
        // tag, so text split across events is kept whole. A repeated element keeps its last
        // occurrence.
        while (reader.hasNext())
        {
            XMLEvent event;
            try
            {
                // Get next event.
                event = reader.nextEvent();
            }
            catch (XMLStreamException xse)
            {
                throw new AkmsException("Bad XML in InputStream", xse);
            }
            // Set value based on current XMLEvent
            if (event.isStartElement())
                value = "";
            if (event.isCharacters())
                value = (value == null ? "" : value) + event.asCharacters().getData();
            if (event.isEndElement() && event.asEndElement().getName().getLocalPart().equals("awsAccessKey"))
                accessKey = value;
            else if (event.isEndElement()
                    && event.asEndElement().getName().getLocalPart().equals("awsSecretKey"))
                secretKey = value;
            else if (event.isEndElement()
                    && event.asEndElement().getName().getLocalPart().equals("sessionToken"))
                sessionToken = value;
            else if (event.isEndElement()
                    && event.asEndElement().getName().getLocalPart().equals("expirationEpoch"))
                expirationEpoch = value;
        }
        // Missing elements are checked in this fixed order, and only the first is reported. A
        // non-numeric expirationEpoch throws NumberFormatException from Long.parseLong, not
        // AkmsException.
        if (accessKey == null)
            throw new AkmsException("No <awsAccessKey></awsAccessKey> element found in XML response");
        else if (secretKey == null)
            throw new AkmsException("No <awsSecretKey></awsSecretKey> element found in XML response");
        else if (sessionToken == null)
            throw new AkmsException("No <sessionToken></sessionToken> element found in XML response");
        else if (expirationEpoch == null)
            throw new AkmsException("No <expirationEpoch></expirationEpoch> element found in XML response");
        else
            return new BasicExpirableSessionCredentials(accessKey, secretKey, sessionToken,
                    Long.parseLong(expirationEpoch));
    }
}
