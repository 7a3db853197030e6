/*
 * Runs pre-shared-key operations against ticketed server endpoints while holding two tickets: an
 * encryption ticket used by encrypt and decrypt, and a MAC ticket used by getMac. Wrap and unwrap
 * send and receive both tickets through requestDualTicketedCryptoOperation. Each request first
 * copies the current ticket or tickets into local references, so the parameters built and the
 * adapter chosen both see the same values even if another thread stores a ticket meanwhile.
 * Responses fill a ticket only while it is empty. getCacheableTicket and setCacheableTicket
 * convert the pair to and from one ASN.1-encoded CacheablePSKTicket blob.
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
import com.netflix.cryptexclient.wsclient.domain.CacheablePSKTicket;
import com.netflix.cryptexclient.wsclient.domain.WSDualTicketedCryptoResponse;
import com.netflix.cryptexclient.wsclient.domain.WSTicketedCryptoResponse;
import com.netflix.cryptexclient.wsclient.keymanagement.IKeyStorageManager;
import com.netflix.crypto.common.asn1.ASN1Exception;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.core.MultivaluedMap;

public class WSTicketedPresharedKeyContextImpl extends WSPresharedKeyContextImpl {

    private static final ILog logger = LogManager
            .getLogger(WSTicketedPresharedKeyContextImpl.class);

    /**
     * Uses the same property key as the model-group context, so one setting switches adapter
     * choice for both kinds of context.
     */
    private static final FastProperty.BooleanProperty DEFER_TO_NONPROXY_WHEN_TICKET_AVAIL =
            new FastProperty.BooleanProperty("netflix.cryptexclient.deferToNonProxy", true);

    /**
     * Shared by encrypt, decrypt and the dual wrap/unwrap path, where it is sent as
     * pskCryptoTicketKPE; a response from either path can fill it.
     */
    private final AtomicReference<byte[]> atomicEncTicket = new AtomicReference<byte[]>();
    /**
     * Used alone by getMac and paired as pskCryptoTicketKPH on wrap and unwrap.
     */
    private final AtomicReference<byte[]> atomicMacTicket = new AtomicReference<byte[]>();

    public WSTicketedPresharedKeyContextImpl(final String pskHardwareName, final CipherSpec cipherSpec,
                                             final String pskEncDataPackage, final MacSpec macSpec, final String pskHmacDataPackage,
                                             final int envelopeVersion, final String hwUser, final String hwPass,
                                             final IKeyStorageManager keyStorageManager) {
        super(pskHardwareName, cipherSpec, pskEncDataPackage, macSpec, pskHmacDataPackage, envelopeVersion,
                hwUser, hwPass, keyStorageManager);
    }

    /**
     * Decrypts the given encrypted data using pre-shared key.
     */
    @Override
    public byte[] decrypt(byte[] encData) throws CryptexClientException {
        return requestTicketedCryptoOperation(encData, CryptexResourceURL.TICKETED_PRESHARED_KEY_DECRYPTION,
                null, atomicEncTicket, "decryption", CryptexClientErrorType.DECRYPTION_ERROR);
    }

    /**
     * Encrypts the given plain data using pre-shared key.
     */
    @Override
    public byte[] encrypt(byte[] plainData) throws CryptexClientException {
        return requestTicketedCryptoOperation(plainData, CryptexResourceURL.TICKETED_PRESHARED_KEY_ENCRYPTION,
                null, atomicEncTicket, "encryption", CryptexClientErrorType.ENCRYPTION_ERROR);
    }

    /**
     * Create a mac of the given message with the pre-shared key pair.
     */
    @Override
    public byte[] getMac(final byte[] message) throws CryptexClientException {
        return requestTicketedCryptoOperation(message, CryptexResourceURL.TICKETED_PRESHARED_KEY_MAC,
                null, atomicMacTicket,
                "mac creation", CryptexClientErrorType.MAC_ERROR);
    }

    /**
     * Takes the request's snapshot, not the stored ticket, so the Medium adapter is chosen exactly
     * when a ticket was attached and the property is on.
     */
    private CryptexRestClientAdapter getRestClient(AtomicReference<byte[]> ticket) {
        CryptexRestClientAdapter cra;
        if (ticket.get() != null && DEFER_TO_NONPROXY_WHEN_TICKET_AVAIL.get()) {
            logger.debug("Ticketed PSK deferring to default rest client");
            cra = getKeyStorageManager().getRestClientHandler().getAdapterForSensitivity(KeySensitivity.Medium);
        } else {
            cra = getKeyStorageManager().getRestClientHandler().getAdapterForSensitivity(KeySensitivity.High);
        }
        return cra;
    }

    /**
     * Requires both tickets, which matches getAllTPSKParamsDual attaching tickets only when both
     * exist; with one missing, the request goes to the High-sensitivity adapter without tickets.
     */
    private CryptexRestClientAdapter getRestClient(AtomicReference<byte[]> ticketE, AtomicReference<byte[]> ticketH) {
        CryptexRestClientAdapter cra;
        if (ticketE.get() != null && ticketH.get() != null && DEFER_TO_NONPROXY_WHEN_TICKET_AVAIL.get()) {
            logger.debug("Ticketed PSK for derivation deferring to default rest client");
            cra = getKeyStorageManager().getRestClientHandler().getAdapterForSensitivity(KeySensitivity.Medium);
        } else {
            cra = getKeyStorageManager().getRestClientHandler().getAdapterForSensitivity(KeySensitivity.High);
        }
        return cra;
    }

    @Override
    public byte[] wrap(byte[] plainKey, KeyWrapStrategy strategy) throws CryptexClientException {
        final MultivaluedMap<String, String> extraParam = new MultivaluedMapImpl();
        extraParam.add("keyWrapStrategy", strategy.name());

        // Both stored tickets are passed so a successful response can fill either one that is
        // still empty.
        return requestDualTicketedCryptoOperation(plainKey, CryptexResourceURL.TICKETED_PRESHARED_KEY_DERIVED_WRAP,
                extraParam, atomicEncTicket, atomicMacTicket,
                "wrap", CryptexClientErrorType.ENCRYPTION_ERROR);
    }

    @Override
    public byte[] unwrap(byte[] wrappedKey, KeyWrapStrategy strategy) throws CryptexClientException {
        final MultivaluedMap<String, String> extraParam = new MultivaluedMapImpl();
        extraParam.add("keyWrapStrategy", strategy.name());

        return requestDualTicketedCryptoOperation(wrappedKey, CryptexResourceURL.TICKETED_PRESHARED_KEY_DERIVED_UNWRAP,
                extraParam, atomicEncTicket, atomicMacTicket,
                "unwrap", CryptexClientErrorType.DECRYPTION_ERROR);
    }

    protected byte[] requestTicketedCryptoOperation(
            final byte[] data, final CryptexResourceURL resource, final MultivaluedMap<String, String> extraParams,
            final AtomicReference<byte[]> ticket, final String operation, final CryptexClientErrorType generalErrorType)
            throws CryptexClientException {
        // Copies the ticket once, so parameters and adapter choice cannot disagree when another
        // thread fills the ticket between building the parameters and choosing the adapter.
        final AtomicReference<byte[]> sentTicket = new AtomicReference<byte[]>(ticket.get());
        MultivaluedMap<String, String> params = getAllTPSKParams(data, resource, sentTicket);
        if (extraParams != null) {
            params.putAll(extraParams);
        }

        try {
            final WSTicketedCryptoResponse resp = getRestClient(sentTicket)
                    .<WSTicketedCryptoResponse>cryptexPost(WSTicketedCryptoResponse.class, resource.getURL(),
                            params, getTracerName(operation));
            // Updates the caller's real reference, not the snapshot; only an empty slot is filled,
            // so a restored or earlier ticket is kept.
            if (ticket.compareAndSet(null, resp.getTicket())) {
                getLogger().debugf("Set new ticket value from address %s!", resource.getURL());
            }
            return resp.getResult();
        } catch (Exception e) {
            final String msg =
                    String.format("Server failed to process the %s request: %s" +
                                    ", and message is: %s",
                            operation, resource.getURL(), e.getMessage());
            // The message has the form "Server failed to process the encryption request: <url>,
            // and message is: <cause>", with the original exception kept as the cause.
            throw new CryptexClientException(generalErrorType, msg, e);
        }
    }

    protected byte[] requestDualTicketedCryptoOperation(
            final byte[] data, final CryptexResourceURL resource, final MultivaluedMap<String, String> extraParams,
            final AtomicReference<byte[]> ticketE, final AtomicReference<byte[]> ticketH,
            final String operation, final CryptexClientErrorType generalErrorType)
            throws CryptexClientException {
        // Both tickets are copied together so the pair tested for adapter choice is the pair
        // placed in the parameters.
        final AtomicReference<byte[]> sentTicketE = new AtomicReference<byte[]>(ticketE.get());
        final AtomicReference<byte[]> sentTicketH = new AtomicReference<byte[]>(ticketH.get());
        MultivaluedMap<String, String> params = getAllTPSKParamsDual(data, resource, sentTicketE, sentTicketH);
        if (extraParams != null) {
            params.putAll(extraParams);
        }

        try {
            final CryptexRestClientAdapter rc = getRestClient(sentTicketE, sentTicketH);
            // A null adapter or rest client fails here inside the try and is reported as a
            // CryptexClientException like any other failure.
            getLogger().debug("Using rest client " + rc.getRestClient().getRestClientName());
            final WSDualTicketedCryptoResponse resp = rc
                    .<WSDualTicketedCryptoResponse>cryptexPost(WSDualTicketedCryptoResponse.class, resource.getURL(),
                            params, getTracerName(operation));
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("got ticketE: " + (resp.getTicketE() != null));
                getLogger().debug("got ticketH: " + (resp.getTicketH() != null));
            }
            // Each slot is filled independently, so a wrap response can supply the encryption
            // ticket later used by encrypt and decrypt, and the MAC ticket later used by getMac.
            if (ticketE.compareAndSet(null, resp.getTicketE())) {
                getLogger().debugf("Set new ticketE value from address %s!", resource.getURL());
            } else {
                getLogger().debugf("Did not set ticketE");
            }
            if (ticketH.compareAndSet(null, resp.getTicketH())) {
                getLogger().debugf("Set new ticketH value from address %s!", resource.getURL());
            } else {
                getLogger().debugf("Did not set ticketH");
            }
            return resp.getResult();
        } catch (Exception e) {
            // Unlike the single-ticket path, the cause is logged at error level before it is
            // wrapped and rethrown.
            getLogger().error(e);
            final String msg =
                    String.format("Server failed to process the %s request: %s" +
                                    ", and message is: %s",
                            operation, resource.getURL(), e.getMessage());
            throw new CryptexClientException(generalErrorType, msg, e);
        }
    }

    @Override
    protected String getTracerName(final String operation) {
        // For wrap this gives "CryptexClient.WS.TicketedPresharedKey.wrap".
        return String.format("CryptexClient.WS.TicketedPresharedKey.%s", operation);
    }

    @Override
    protected ILog getLogger() {
        return logger;
    }

    protected MultivaluedMap<String, String>
    getAllTPSKParams(final byte[] data, final CryptexResourceURL resource, final AtomicReference<byte[]> atomicTicket)
            throws CryptexClientException {

        MultivaluedMap<String, String> paras = getAllParams(data);
        final byte[] ticket = atomicTicket.get();

        if (ticket != null) {
            // The single-ticket parameter is named pskCryptoTicket, unlike the KPE and KPH names
            // the dual path uses.
            paras.putSingle("pskCryptoTicket", CryptexB64.encode(ticket));
            getLogger().debugf("Attaching ticket to request for TPSK request %s", resource.getURL());
        }
        return paras;
    }

    protected MultivaluedMap<String, String>
    getAllTPSKParamsDual(final byte[] data, final CryptexResourceURL resource,
                         final AtomicReference<byte[]> atomicTicketE, final AtomicReference<byte[]> atomicTicketH)
            throws CryptexClientException {

        MultivaluedMap<String, String> paras = getAllParams(data);
        final byte[] ticketE = atomicTicketE.get();
        final byte[] ticketH = atomicTicketH.get();

        // With only one ticket present neither is sent, so the server sees either a full pair or
        // no ticket at all.
        if (ticketE != null && ticketH != null) {
            paras.putSingle("pskCryptoTicketKPE", CryptexB64.encode(ticketE));
            paras.putSingle("pskCryptoTicketKPH", CryptexB64.encode(ticketH));
            getLogger().debugf("Attaching tickets to request for TPSK request %s", resource.getURL());
        }
        return paras;
    }

    // Encode both tickets into a single cacheable blob.
    // If either one is missing, no cacheable ticket is returned.
    @Override
    public byte[] getCacheableTicket() {
        byte[] kpeTicket;
        byte[] kphTicket;
        // Reads both references under the same lock that setCacheableTicket holds while writing
        // them, so a restore in progress is not seen half-applied; the compareAndSet updates made
        // by requests do not take this lock.
        synchronized (this) {
            kpeTicket = atomicEncTicket.get();
            kphTicket = atomicMacTicket.get();
        }
        // Zero-length tickets count as missing, so a blob is only built from two non-empty
        // tickets.
        if (kpeTicket == null || kphTicket == null || kpeTicket.length == 0 || kphTicket.length == 0) {
            logger.info("Missing PSK ticket component; returning null cacheable ticket.");
            return null;
        }

        try {
            return new CacheablePSKTicket(kpeTicket, kphTicket).toEncoded();
        } catch (ASN1Exception ae) {
            logger.warnf("Exception encoding PSK Encoded Ticket: %s", ae.getMessage());
            if (logger.isDebugEnabled()) {
                ae.printStackTrace();
            }
            return null;
        }
    }

    // Deconstruct the cacheable ticket blob into its two pieces.
    @Override
    public boolean setCacheableTicket(final byte[] encodedTicket) {
        final CacheablePSKTicket cpt;
        try {
            // A blob that fails to parse returns false and leaves both current tickets untouched.
            cpt = CacheablePSKTicket.fromEncoded(encodedTicket);
        } catch (ASN1Exception e) {
            logger.warnf("Exception parsing PSK Encoded Ticket: %s", e.getMessage());
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            return false;
        }

        final byte[] kpeTicket = cpt.getKPETicket();
        final byte[] kphTicket = cpt.getKPHTicket();

        // Unlike responses, a restore overwrites both tickets even when they are already set, and
        // the lock keeps getCacheableTicket from reading one new and one old ticket.
        synchronized (this) {
            atomicEncTicket.set(kpeTicket);
            atomicMacTicket.set(kphTicket);
        }

        return true;
    }
}
