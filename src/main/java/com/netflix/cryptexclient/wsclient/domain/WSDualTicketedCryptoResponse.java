/*
 * Holds a crypto result plus two tickets, E and H, as byte arrays serialized under the aliases
 * "Result", "TicketE" and "TicketH" inside the root alias "WSDualTicketedCryptoResponse". All
 * three fields start null and are set independently of one another. toString renders each field as
 * CryptexB64 text, or as "null" when it is unset.
 */
package com.netflix.cryptexclient.wsclient.domain;

import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.niws.IPayload;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.ws.rs.Produces;

/**
 * A Dual Crypto Response, contains 2 tickets, in addition to the result
 *
 */

@XStreamAlias("WSDualTicketedCryptoResponse")
@Produces("application/json")
public class WSDualTicketedCryptoResponse implements IPayload {

    /**
     * Null until setResults is called; none of the three fields is required to be set.
     */
    @XStreamAlias("Result")
    private byte[] result = null;

    @XStreamAlias("TicketE")
    private byte[] ticketE = null;

    @XStreamAlias("TicketH")
    private byte[] ticketH = null;

    /**
     * Set encryption (encipherment) Ticket
     */

    public void setTicketE(byte[] ticketE) {
        this.ticketE = ticketE;
    }

    /**
     * Get encryption Ticket
     */

    public byte[] getTicketE() {
        return ticketE;
    }

    /**
     * Set integrity (MAC) Ticket
     */

    public void setTicketH(byte[] ticketH) {
        this.ticketH = ticketH;
    }

    /**
     * Get integrity (MAC) Ticket
     */

    public byte[] getTicketH() {
        return ticketH;
    }

    /**
     * Stores the given array reference, and getResult returns that same reference, so later
     * changes to the array show through both.
     */
    public void setResults(byte[] result) {
        this.result = result;
    }

    public byte[] getResult() {
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // Each null field becomes the text "null", so CryptexB64.encode is only ever called on a
        // non-null array.
        final String ticketStringE = (ticketE == null)
                ? "null"
                : CryptexB64.encode(ticketE);

        final String ticketStringH = (ticketH == null)
                ? "null"
                : CryptexB64.encode(ticketH);

        final String resultString = (result == null)
                ? "null"
                : CryptexB64.encode(result);


        // Fields are appended in the order ticketE, ticketH, result.
        sb.append("ticketE: ").append(ticketStringE).append("ticketH: ").append(ticketStringH)
                .append(" result: ").append(resultString);
        return sb.toString();
    }
}
