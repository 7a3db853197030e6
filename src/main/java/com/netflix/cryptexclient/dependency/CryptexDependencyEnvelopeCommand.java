package com.netflix.cryptexclient.dependency;

import com.netflix.cryptexclient.CryptexClientFactory;
import com.netflix.cryptexclient.EncryptionEnvelopeProperty;
import com.netflix.cryptexclient.ICipherContext;
import com.netflix.cryptexclient.util.CryptexB64;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

/**
 * This command can be executed in context of Cryptex Client to parse the metadata information from the provided
 * ciphertext bytes.
 */
@NFDependencyCommandInfo(
        commandDetails = "Cryptex Envelope Parser.",
        fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
        fallbackDetails = "There is no fallback.",
        customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
)
public class CryptexDependencyEnvelopeCommand extends NFDependencyCommand<EncryptionEnvelopeProperty> {
    /**
     * This is fixed at construction. The deprecated constructors take it from the factory instead
     * of the caller.
     */
    private final ICipherContext context;
    private final String b64Ciphertext;

    /**
     * This command will utilize the provided context to perform the operation of parsing the metadata information
     *
     * @param context associated with operation
     * @param ciphertext for which metadata needs to be fetched
     */
    public CryptexDependencyEnvelopeCommand(final byte[] ciphertext, final ICipherContext context) {
        // Raw bytes are Base64-encoded first, because parsing always works on the Base64 string
        // form.
        this(CryptexB64.encode(ciphertext), context);
    }

    /**
     * This command will utilize the provided context to perform the operation of parsing the metadata information
     *
     * @param context associated with operation
     * @param b64Ciphertext for which metadata needs to be fetched
     */
    public CryptexDependencyEnvelopeCommand(final String b64Ciphertext, final ICipherContext context) {
        // Both constructor paths use the CryptexEnvelopeGet key and the CRYPTEX owner.
        super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexEnvelopeGet.getNFDependencyKey());
        this.b64Ciphertext = b64Ciphertext;
        this.context = context;
    }

    @Deprecated
    public CryptexDependencyEnvelopeCommand(final byte[] ciphertext) {
        this(CryptexB64.encode(ciphertext));
    }

    @Deprecated
    public CryptexDependencyEnvelopeCommand(final String b64Ciphertext) {
        super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexEnvelopeGet.getNFDependencyKey());
        this.b64Ciphertext = b64Ciphertext;
        // The factory's default context is fetched once, when the command is built.
        this.context = CryptexClientFactory.getCipherContext();
    }

    @Override
    protected EncryptionEnvelopeProperty run() throws NFDependencyException {
        // There is only a general catch, so every parsing or communication failure is reported as
        // a "Cryptex Logic Error" with the cause attached.
        try {
            return context.getEncryptionEnvelope(this.b64Ciphertext);
        } catch (Exception ex) {
            throw new NFDependencyException(
                    CryptexDependencyOwner.CRYPTEX,
                    CryptoCipherSupportCommand.class,
                    "Cryptex Logic Error: " + ex.getMessage(),
                    ex
            );
        }
    }
}
