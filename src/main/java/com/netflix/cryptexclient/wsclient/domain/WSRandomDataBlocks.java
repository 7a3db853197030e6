package com.netflix.cryptexclient.wsclient.domain;

import com.netflix.niws.IPayload;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.ws.rs.Produces;

/**
 *   Random seed structure to be returned from the Crypto REST service.
 *
 */

@XStreamAlias("WSRandomDataBlocks")
@Produces("application/json")
public class WSRandomDataBlocks
    implements IPayload
{
    /**
     * Each inner array is one random data block. The outer array is null until set.
     */
    @XStreamAlias("WSRandomDataBlocksPayloads")
    byte[][] randomDataBlocksPayloads = null;

    /**
     *   Sets the random data blocks of this object.
     *   @param randomDataBlocksPayloads the random data blocks to be used for this seeds object
     */
    public void setRandomDataBlockPayloads(final byte[][] randomDataBlocksPayloads)
    {
        // Stores the reference as given; no copy is made.
        this.randomDataBlocksPayloads = randomDataBlocksPayloads;
    }
    
    /**
     * Returns the random data blocks.
     * @return the random data blocks.
     */
    public byte[][] randomDataBlocksPayloads()
    {
        return randomDataBlocksPayloads;
    }

    @Override
    public String toString()
    {
        // A null array prints "{empty}". Otherwise only the block count is meaningful, because the
        // block bytes themselves are not printed.
        if (randomDataBlocksPayloads == null)
            return "{empty}";
        
        return randomDataBlocksPayloads.length + " seeds: " + randomDataBlocksPayloads.toString();
    }
}
