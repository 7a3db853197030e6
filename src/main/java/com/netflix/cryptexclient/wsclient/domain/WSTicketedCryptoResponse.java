/*
 * Holds a crypto result and an optional single ticket as byte arrays, serialized under "Result"
 * and "Ticket" inside the root alias "WSTicketedCryptoResponse". Both fields start null, and
 * toString prints each as CryptexB64 text or "null".
 */
package com.netflix.cryptexclient.wsclient.domain;

import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.niws.IPayload;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.ws.rs.Produces;

/**
 * A Crypto Response, includes a result and optional ticket
 *
 */

@XStreamAlias("WSTicketedCryptoResponse")
@Produces("application/json")
public class WSTicketedCryptoResponse implements IPayload {

    @XStreamAlias("Result")
    private byte[] result = null;

    /**
     * Stays null unless setTicket is called, and getTicket returns it as-is, so a null return
     * means no ticket was set.
     */
    @XStreamAlias("Ticket")
    private byte[] ticket = null;

    /**
     * Set ticket part of the encryption envelope
     */

    public void setTicket(byte[] ticket) {
        this.ticket = ticket;
    }

    /**
     * Get ticket from the encryption envelope
     */

    public byte[] getTicket() {
        return ticket;
    }

    public void setResults(byte[] result) {
        this.result = result;
    }

    public byte[] getResult() {
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // The null check keeps CryptexB64.encode from being called on a missing ticket.
        final String ticketString = (ticket == null)
                ? "null"
                : CryptexB64.encode(ticket);

        final String resultString = (result == null)
                ? "null"
                : CryptexB64.encode(result);

        // Produces output of the form "ticket: <b64> result: <b64>", with "null" in place of an
        // unset field.
        sb.append("ticket: ").append(ticketString)
                .append(" result: ").append(resultString);
        return sb.toString();
    }
}
