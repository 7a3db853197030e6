package com.netflix.cryptexclient.dependency;

import com.netflix.cryptexclient.CryptexClientFactory;
import com.netflix.cryptexclient.random.IRandomContext;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommandInfo;
import com.netflix.platform.dependencycommand.exception.NFDependencyException;

/**
 * This command can be executed in context of Cryptex Client to generate secure random bytes.
 */
@NFDependencyCommandInfo(
        commandDetails = "Cryptex Random.",
        fallbackStyle = NFDependencyCommandInfo.FallbackStyle.NotProvided,
        fallbackDetails = "There is no fallback.",
        customerImpact = NFDependencyCommandInfo.CustomerImpact.ServiceDisruption
)
public class CryptexDependencyRandomCommand extends NFDependencyCommand<Void> {
    /**
     * The caller's array is filled in place. Its length sets how many random bytes are produced.
     */
    private final byte[] toFill;
    private final IRandomContext rContext;

    /**
     * This generates secure random bytes to fill the provided byte array.
     *
     * @param toFill byte array which will be filled with random bytes
     * @param rContext IRandomContext to be used for this operation.
     */
    public CryptexDependencyRandomCommand(final byte[] toFill, final IRandomContext rContext) {
        super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexRandom.getNFDependencyKey());
        this.toFill = toFill;
        this.rContext = rContext;
    }

    @Deprecated
    public CryptexDependencyRandomCommand(final byte[] toFill) {
        super(CryptexDependencyOwner.CRYPTEX, CryptexDependencyKeys.CryptexRandom.getNFDependencyKey());
        this.toFill = toFill;
        // The default random context comes from the factory at construction time.
        this.rContext = CryptexClientFactory.getRandomContext();
    }

    @Override
    protected Void run() throws NFDependencyException {
        try {
            // The random bytes are delivered only through toFill. The Void result is always null.
            rContext.nextBytes(toFill);
            // Returning null is required here, because Void has no instances.
            return null;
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
