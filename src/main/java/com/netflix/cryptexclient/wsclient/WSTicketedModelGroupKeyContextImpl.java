/*
 * Runs decrypt, encrypt, MAC, wrap and unwrap for a model group key against ticketed server
 * endpoints, funnelling every call through requestTicketedCryptoOperation. That method builds the
 * request parameters, picks a REST adapter by whether a "cryptoTicket" parameter is present,
 * posts, and returns the result. The context holds one shared ticket: the first response fills it
 * while it is empty, and getParams attaches it Base64-encoded to requests. getCacheableTicket and
 * setCacheableTicket let callers export a ticket and restore one, for example into a fresh
 * context.
 */
package com.netflix.cryptexclient.wsclient;

import com.netflix.config.FastProperty;
import com.netflix.cryptexclient.CipherSpec;
import com.netflix.cryptexclient.CryptexClientErrorType;
import com.netflix.cryptexclient.CryptexClientException;
import com.netflix.cryptexclient.core.KeySensitivity;
import com.netflix.cryptexclient.keywrap.padding.KeyWrapStrategy;
import com.netflix.cryptexclient.mac.MacSpec;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.cryptexclient.wsclient.domain.WSTicketedCryptoResponse;
import com.netflix.cryptexclient.wsclient.keymanagement.IKeyStorageManager;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.core.MultivaluedMap;

public class WSTicketedModelGroupKeyContextImpl extends WSModelGroupKeyContextImpl {

    private static final ILog logger = LogManager
            .getLogger(WSTicketedModelGroupKeyContextImpl.class);
    /**
     * Read through get() on every request rather than cached here; when false, every call uses the
     * High-sensitivity adapter even if a ticket is sent.
     */
    private static final FastProperty.BooleanProperty DEFER_TO_NONPROXY_WHEN_TICKET_AVAIL =
            new FastProperty.BooleanProperty("netflix.cryptexclient.deferToNonProxy", true);

    /**
     * Starts null, is filled by the first response or by setCacheableTicket, and is read on each
     * request by getParams.
     */
    private final AtomicReference<byte[]> atomicTicket = new AtomicReference<byte[]>();

    public WSTicketedModelGroupKeyContextImpl(final String modelGroupKeyName,
                                              final CipherSpec cipherSpec, final MacSpec macSpec, final String esn,
                                              final int envelopeVersion, final String hwUser,
                                              final String hwPassword, final IKeyStorageManager keyStorageManager) {
        super(modelGroupKeyName, cipherSpec, macSpec, esn, envelopeVersion,
                hwUser, hwPassword, keyStorageManager);
    }

    @Override
    public byte[] decrypt(final byte[] encData) throws CryptexClientException {
        return requestTicketedCryptoOperation(encData, CryptexResourceURL.TICKETED_MODEL_GROUP_KEY_DECRYPTION.getURI(), null,
                "decryption", CryptexClientErrorType.DECRYPTION_ERROR);
    }

    @Override
    public byte[] encrypt(final byte[] plainData) throws CryptexClientException {
        return requestTicketedCryptoOperation(plainData, CryptexResourceURL.TICKETED_MODEL_GROUP_KEY_ENCRYPTION.getURI(), null,
                "encryption", CryptexClientErrorType.ENCRYPTION_ERROR);
    }

    @Override
    public byte[] getMac(byte[] message) throws CryptexClientException {
        return requestTicketedCryptoOperation(message, CryptexResourceURL.TICKETED_MODEL_GROUP_KEY_MAC.getURI(), null, "mac creation",
                CryptexClientErrorType.MAC_ERROR);
    }

    @Override
    public byte[] wrap(byte[] plainKey, KeyWrapStrategy strategy) throws CryptexClientException {
        // A null strategy fails here with a NullPointerException, before any request is sent and
        // outside the wrapping of errors into CryptexClientException.
        final MultivaluedMap<String, String> extraParam = new MultivaluedMapImpl();
        extraParam.add("keyWrapStrategy", strategy.name());

        return requestTicketedCryptoOperation(plainKey, CryptexResourceURL.TICKETED_MODEL_GROUP_KEY_WRAP.getURI(), extraParam, "wrap",
                CryptexClientErrorType.ENCRYPTION_ERROR);
    }

    @Override
    public byte[] unwrap(byte[] wrappedKey, KeyWrapStrategy strategy) throws CryptexClientException {
        final MultivaluedMap<String, String> extraParam = new MultivaluedMapImpl();
        extraParam.add("keyWrapStrategy", strategy.name());

        return requestTicketedCryptoOperation(wrappedKey, CryptexResourceURL.TICKETED_MODEL_GROUP_KEY_UNWRAP.getURI(), extraParam, "unwrap",
                CryptexClientErrorType.DECRYPTION_ERROR);
    }

    /**
     * Chooses the Medium-sensitivity adapter only when the request carries a ticket and the
     * property is on; any other case, including the first request of a new context, goes to the
     * High-sensitivity adapter.
     */
    private CryptexRestClientAdapter getRestClient(boolean ticketSent) {
        CryptexRestClientAdapter cra;
        if (ticketSent && DEFER_TO_NONPROXY_WHEN_TICKET_AVAIL.get()) {
            cra = getKeyStorageManager().getRestClientHandler().getAdapterForSensitivity(KeySensitivity.Medium);
        } else {
            cra = getKeyStorageManager().getRestClientHandler().getAdapterForSensitivity(KeySensitivity.High);
        }

        return cra;
    }

    protected byte[] requestTicketedCryptoOperation(
            final byte[] data, final URI requestURI, final MultivaluedMap<String, String> extraParams,
            final String operation, final CryptexClientErrorType generalErrorType)
            throws CryptexClientException {
        MultivaluedMap<String, String> params = getAllParams(data);
        if (extraParams != null) {
            // Extra entries such as keyWrapStrategy are merged after the base parameters, so a key
            // present in both takes the extra value.
            params.putAll(extraParams);
        }
        // The adapter follows the ticket actually attached above, not one stored since.
        final boolean ticketSent = params.containsKey("cryptoTicket");

        try {
            final WSTicketedCryptoResponse response =
                    getRestClient(ticketSent).<WSTicketedCryptoResponse>
                            cryptexPost(WSTicketedCryptoResponse.class, requestURI.toString(),
                            params, getTracerName(operation));
            // Fills the ticket only while none is held, so a ticket already stored, including one
            // restored with setCacheableTicket, is never replaced by a later response.
            if (atomicTicket.compareAndSet(null, response.getTicket())) {
                getLogger().debug("Set new ticket value!");
            }
            return response.getResult();
        } catch (Exception e) {
            final String msg =
                    String.format("Server failed to process the %s request: %s" +
                            ", and message is: %s",
                            operation, requestURI.toString(), e.getMessage());
            throw new CryptexClientException(generalErrorType, msg, e);
        }
    }

    @Override
    protected String getTracerName(final String operation) {
        // For getMac this gives "CryptexClient.WS.TicketedModelGroupKey.mac creation", with the
        // operation text used verbatim, spaces included.
        return String.format("CryptexClient.WS.TicketedModelGroupKey.%s", operation);
    }

    @Override
    protected ILog getLogger() {
        return logger;
    }

    @Override
    protected MultivaluedMap<String, String> getParams(final byte[] data) {
        MultivaluedMap<String, String> paras = super.getParams(data);
        final byte[] ticket = atomicTicket.get();

        if (ticket != null) {
            // putSingle replaces any existing cryptoTicket value, so a request never carries more
            // than one ticket.
            paras.putSingle("cryptoTicket", CryptexB64.encode(ticket));
            getLogger().debugf("Attaching ticket to request for ESN: %s", getESN());
        }

        return paras;
    }

    @Override
    public byte[] getCacheableTicket() {
        // Returns the stored array itself, not a copy, so changes a caller makes to it alter the
        // ticket sent on later requests.
        return atomicTicket.get();
    }

    @Override
    public boolean setCacheableTicket(final byte[] ticket) {
        // A null or zero-length ticket is rejected with false and leaves the current ticket in
        // place; an accepted one is cloned so later changes to the caller's array do not reach
        // requests.
        if (ticket != null && ticket.length > 0) {
            atomicTicket.set(ticket.clone());
            return true;
        } else {
            return false;
        }
    }
}
