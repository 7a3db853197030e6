package com.netflix.akmsclient.awskey.util;

import com.google.common.base.Preconditions;
import com.netflix.akmsclient.AkmsException;
import com.netflix.platform.util.Base64Util;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.io.IOUtils;

/**
 * Helper class to parse the XML response from AKMS into Java App logic friendly data structures.
 * Note: checked/unchecked exceptions signature and methodology
 */
public class ResponseParserKeyPair
{
    //Used to check explicitly for AKMS Error exceptions
    //Used so ERROR XSD does not need to get imported into this Client
    public static final String ERROR_MARKER = "com.netflix.cryptexclient.wsclient.domain.ErrorResponse";

    private final XMLInputFactory factory;

    public ResponseParserKeyPair() {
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
	 * @return a non-null AkmsKeyPair decoded from the b64SecretKey element
	 * @throws AkmsException
	 *             if the string can't be parsed into a valid key pair
     */
    public AkmsKeyPair parseKeyPair(String input) throws AkmsException
    {
        // The error marker is checked by substring on the raw text before parsing, so such a
        // response never reaches the XML reader.
        Preconditions.checkNotNull(input, "Cannot parse null input for keys");

        //Used to short circuit exception denoting underlying error message
        if (input.indexOf(ERROR_MARKER)>=0)
        {
            throw new AkmsException("Error parsing key: " + input);
        }

        XMLEventReader reader;
        // base64 encoded key pair field
        String encodedKeyPair = null;
        // current value of the element
        String value = null;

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
        // tag, so text split across events is kept whole. A later b64SecretKey element overwrites
        // an earlier one.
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
            if (event.isEndElement()
                    && event.asEndElement().getName().getLocalPart().equals("b64SecretKey"))
                encodedKeyPair = value;
        }
        if (encodedKeyPair == null)
        {
            throw new AkmsException("No <b64SecretKey></b64SecretKey> element found in XML response");
        }
        else
        {
        	// The decoded text must have the form accessKey:...,secretKey:.... buildFrom reports a
        	// mismatch as IllegalStateException, which is unchecked and not wrapped in
        	// AkmsException.
        	return AkmsKeyPair.buildFrom(Base64Util.decode(encodedKeyPair));
        }
    }

}
